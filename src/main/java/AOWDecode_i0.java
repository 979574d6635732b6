import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class AOWDecode_i0 extends MIDlet implements CommandListener
{
	public List m_list;
	public int mode;
	
	public static DataInputStream di;
	public static Display dsp;
	public static AOWDecode_i0 mdl;
	public static FileConnection fc, inConnection;

	private String currentPath;
	private String rootUrl;
	private String rootPath;
	private Enumeration entries;
	
	private Image folderIcon;
	private Image fileIcon;
	
	private FrameEditor frameEditor;

	/**
	 * Sets up the static display and self reference that FrameEditor uses, then shows the root
	 * listing with mode at 0 so a chosen file is loaded.
	 */
	protected void startApp()
	{
		try
		{
			dsp = Display.getDisplay(this);
			mdl = this;

			frameEditor = new FrameEditor();

			folderIcon = Image.createImage("/res/Folder.png");
			fileIcon = Image.createImage("/res/File.png");

			currentPath = "/";
	        rootPath = currentPath;
        	rootUrl = "file:///";
			mode = 0;

			Manager();
		}
		catch (IOException e)
		{
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void Manager()
	{
		m_list = new List("AOWDecode_i0", List.IMPLICIT);
		m_list.setCommandListener(this);

		try
		{
			// At the root the entries are file system roots; below it the directory is opened so
			// its children can be listed, and ".." is offered to go back up.
			if (rootPath.equals(currentPath))
				entries = FileSystemRegistry.listRoots();
			else
			{
				// ".." comes first so the user can go back up even when the listing fails.
				m_list.append("..", null);

				fc = (FileConnection) Connector.open(rootUrl + currentPath, Connector.READ);
				entries = fc.list();
			}

			Vector vector = new Vector();

			// Directories first, then files
			while (entries.hasMoreElements())
			{
				String name = (String) entries.nextElement();

				// Names ending in "/" are directories and go straight into the list, while files
				// are held back so they come after all directories.
				if(name.endsWith(rootPath))
					m_list.append(name, folderIcon);
				else
					vector.addElement(name);
			}

			for(int i = 0; i < vector.size(); i++)
				m_list.append((String) vector.elementAt(i), fileIcon);

			// fc is static and keeps its last value, so after a visit to a subdirectory, listing
			// the roots closes it again.
			if (fc != null)
				fc.close();
		}
		catch (IOException e)
		{
			// The directory could not be listed: fc is closed and the user is told why the list
			// holds only "..".
			try
			{
				if (fc != null)
					fc.close();
			}
			catch (IOException x){}

			dsp.setCurrent(m_list);
			Alert(e.getMessage());
			return;
		}

		dsp.setCurrent(m_list);
	}

	private String selectedName()
	{
		return m_list.getString(m_list.getSelectedIndex());
    }

	public void commandAction(Command command, Displayable displayable)
	{
		// Only the selected entry decides the action: a directory or ".." navigates, anything else
		// is opened as a file.
		if (selectedName().toLowerCase().endsWith(rootPath) || selectedName().equals(".."))
		{
			String name = selectedName();

			if(currentPath.equals(rootPath))
				currentPath = name;
			else
				if (name.equals(".."))
			{
				// The search starts before the trailing slash, so "a/b/" becomes "a/"; with no
				// earlier slash the user returns to the root.
				int ind = currentPath.lastIndexOf('/',currentPath.length()-2);

				if (ind!=-1)
					currentPath = currentPath.substring(0,ind+1);
				else
					currentPath = rootPath;
			}
			else
				currentPath += name;

			Manager();
		}
		else
		{
			String path = rootUrl + currentPath + selectedName();

			try
			{
				inConnection = (FileConnection) Connector.open(path, Connector.READ);
				di = inConnection.openDataInputStream();
				
				// mode is 0 when browsing to load an archive and 1 when picking an image to replace
				// the current frame.
				switch (mode)
				{
					case 0:
						frameEditor.path = path;
						frameEditor.load();
					
						break;
					
					case 1:
						// Reads the whole file, however many bytes each read returns.
						byte[] imageData = new byte[(int) inConnection.fileSize()];
						di.readFully(imageData);
						di.close();
						inConnection.close();
						frameEditor.save(imageData);
						
						break;
				}
			}
			catch(IOException e)
			{
				System.out.println(e.getMessage());
			}
		}
	}
	
	public static void Alert(String msg)
	{
		Alert alert = new Alert("Внимание", msg, null, AlertType.INFO);
	    alert.setTimeout(Alert.FOREVER);
		dsp.setCurrent(alert);
	}
}
