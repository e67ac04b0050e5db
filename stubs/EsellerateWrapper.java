/**
 * Stand-in for the outside registration library that validated a name and registration code.
 * The library can't be had here, so this stand-in refuses every registration: the game stays in
 * its shareware (trial) mode.
 */
public class EsellerateWrapper
{
    public static boolean validRegistration(String name, String code)
    {
        return false;
    }
}
