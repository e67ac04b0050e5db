/**
 * Steps through a set of countries.
 */
public interface CountryEnumerator
{
	boolean hasNext();
	Country next();
}
