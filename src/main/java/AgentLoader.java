import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads agents by class name: the built-in ones from the program's own class path first, then a
 * user's agent (a default-package class compiled against LuxAgent and Board) from the folders.
 */
public class AgentLoader extends ClassLoader
{
	private String[] folders;

	/** @param folders Folders ending with "/" that may hold name.class files. */
	public AgentLoader(String[] folders)
	{
		super(AgentLoader.class.getClassLoader());
		this.folders = folders;
	}

	/** Called by loadClass when the class path has no such class. */
	protected Class findClass(String name) throws ClassNotFoundException
	{
		for(int i=0; i<folders.length; i++)
		{
			File file = new File(folders[i]+name+".class");
			if(file.isFile())
			{
				try
				{
					byte[] bytes = Files.readAllBytes(file.toPath());
					return defineClass(name, bytes, 0, bytes.length);
				}
				catch(IOException e){}
			}
		}
		throw new ClassNotFoundException(name);
	}
}
