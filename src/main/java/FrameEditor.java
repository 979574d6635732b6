/*
 * Reads a record archive from AOWDecode_i0's shared stream, shows its frames one at a time, and
 * writes frames back. load keeps every record's length in records and packs the positive-length
 * ones, in order, into frames and lengths, so the s-th positive record maps to frames[s]; save and
 * extract rely on that order. Replace returns to the file browser with mode 1, whose chosen file
 * reaches save; Back sets mode 0 again. path must be set before load, and load must run before
 * show or save.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class FrameEditor implements CommandListener
{
    public String path;
    
	/**
	 * Keeps each record's raw length, zero or negative included, so save can write non-positive
	 * entries back unchanged.
	 */
	private short[] records = null;
	private short[] lengths;
	private byte[][] frames =  null;
	private int index;
	private int frameCount;
	private int recordCount;
	
	private Form form = null;
	private Command replaceCommand;
	private Command extractCommand;
	private Command nextCommand;
	
	public FrameEditor()
	{
		// load reads exactly recordCount records and stores their data in frameCount slots.
		frameCount = 59;
		recordCount = 90;
	}
	
	public final void load()
	{
		index = 0;
		frames = new byte[frameCount][];
		lengths = new short[frameCount];		
		records = new short[recordCount];

		try
		{
			// Each record: one skipped byte, a length, then that many bytes of image data if the length is positive
			for (int n = 0, s = 0 ; n < recordCount; n++)
			{
				AOWDecode_i0.di.readByte();
				records[n] = AOWDecode_i0.di.readShort();

				if (records[n] > 0)
				{
					lengths[s] = records[n];
					frames[s] = new byte[lengths[s]];
					AOWDecode_i0.di.readFully(frames[s]);
					s++;
				}
			}

			AOWDecode_i0.di.close();
			AOWDecode_i0.inConnection.close();
			show();
		}
		catch(IOException e)
		{
			// A cut or malformed file still releases its stream and connection.
			try
			{
				AOWDecode_i0.di.close();
				AOWDecode_i0.inConnection.close();
			}
			catch(IOException x){}

			AOWDecode_i0.Alert(e.getMessage());
		}
	}
	
	public final void save(byte[] imageData)
	{
		// The length is stored as a short, so an image over 32767 bytes can't be written.
		if (imageData.length > Short.MAX_VALUE)
		{
			AOWDecode_i0.Alert("Файл больше 32767 байт");
			return;
		}

		// The new image replaces the frame being shown; records is left as it was, so only the
		// length and data of that slot change in the rewritten file.
		lengths[index] = (short) imageData.length;
		frames[index] = imageData;
		
		try
		{
			FileConnection outConnection = (FileConnection) Connector.open(path);

			if (outConnection.exists())
				outConnection.delete();

			outConnection.create();

			DataOutputStream dataOut = outConnection.openDataOutputStream();

			for (int n = 0, s = 0; n < recordCount; n++)
		 	{
		 		// The byte load skipped is written back as 0 for every record.
		 		dataOut.writeByte(0);

				if (records[n] > 0)
				{
					dataOut.writeShort(lengths[s]);
					dataOut.write(frames[s]);
					s++;
				}
				else
					dataOut.writeShort(records[n]);
			}

			// A single 0xff byte follows the last record.
			dataOut.write(0xff);
			dataOut.close();
			outConnection.close();

			AOWDecode_i0.dsp.vibrate(1000);
			show();
		}
		catch(IOException e){AOWDecode_i0.Alert(e.getMessage());}
	}
	
	private void show()
	{
		// The title doubles as the file name extract writes, e.g. index 3 gives "i03.png".
		form = new Form("i0" + index + ".png");
		
		replaceCommand = new Command("Заменить", Command.SCREEN, 0);
		extractCommand = new Command("Извлечь", Command.SCREEN, 1);
		nextCommand = new Command(">>", Command.OK, 0);
		
		form.addCommand(nextCommand);
		form.addCommand(replaceCommand);
		form.addCommand(extractCommand);
		form.addCommand(new Command("Назад", Command.CANCEL, 0));
		form.setCommandListener(this);
		
		Image image = Image.createImage(frames[index], 0, lengths[index]);

		form.append(image);

		AOWDecode_i0.dsp.setCurrent(form);
	}
	
	public final void commandAction(Command command, Displayable s)
	{
		if (command == nextCommand)
		{
			// Wraps after the last slot: with frameCount 59, index 58 goes back to 0.
			index = index < (frameCount - 1) ? index + 1 : 0;	
			show();
		}
		else if (command == replaceCommand)
		{
			AOWDecode_i0.mdl.mode = 1;
			AOWDecode_i0.mdl.Manager();
		}
		else if (command == extractCommand)
		{
			try
			{
				FileConnection outConnection = (FileConnection) Connector.open(path.substring(0, path.lastIndexOf('/') + 1) + form.getTitle());

				if (outConnection.exists())
					outConnection.delete();
				
				outConnection.create();
				
				DataOutputStream dos = outConnection.openDataOutputStream();
				dos.write(frames[index]);
				dos.close();
				outConnection.close();

				AOWDecode_i0.Alert("Успешно!");
			}
			catch(IOException e){AOWDecode_i0.Alert(e.getMessage());}
		}
		else
		{
			// Back: mode 0 makes the next file picked in the browser load as an archive.
			AOWDecode_i0.mdl.mode = 0;
			AOWDecode_i0.mdl.Manager();
		}
	}		
}
