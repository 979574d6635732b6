/*
 * JUnit tests that drive the AOWDecode_i0 MIDlet through its screens as a user would, then check
 * what it shows and what it writes to disk. A one-time setup builds a temporary home folder
 * holding the emulator's file system, starts the emulator on a background thread and waits for the
 * first list. Before each test the archive is rewritten from the frames array, so a replace in one
 * test cannot leak into the next. Tests move between screens with browse, select and fire, which
 * poll the static display in AOWDecode_i0.dsp until a new screen appears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the MIDlet in MicroEmulator's Headless host over a file system root "root1" that holds
 * the folder "arc/" with an archive, a picture and a subfolder. Frame i of the archive is a PNG
 * i + 1 pixels wide, so the width of the shown image tells which frame it is.
 */
public class AOWDecode_i0Test
{
	/**
	 * Folder "arc/" inside root1, shared by every test for writing inputs and reading outputs.
	 */
	private static File arc;
	/**
	 * Frame i is a PNG i + 1 pixels wide, so frame 0 is 1 pixel wide and frame 58 is 59 pixels
	 * wide.
	 */
	private static byte[][] frames = new byte[59][];

	@BeforeClass
	public static void start() throws Exception
	{
		File home = Files.createTempDirectory("aowdecode").toFile();
		arc = new File(home, ".microemulator/filesystem/root1/arc");
		new File(arc, "sub").mkdirs();
		// The emulator is started after this line, and it finds its file system under the
		// user.home folder.
		System.setProperty("user.home", home.getPath());

		for (int i = 0; i < frames.length; i++)
			frames[i] = png(i + 1);
		Files.write(new File(arc, "new.png").toPath(), png(70));

		// Headless.main is run on its own thread because the tests go on while the emulator runs.
		new Thread(() -> org.microemu.app.Headless.main(new String[] {
				"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "AOWDecode_i0" })).start();
		// Startup is done once the MIDlet shows its first List, the list of roots.
		await(d -> d instanceof List);
	}

	@Before
	public void writeArchive() throws Exception
	{
		// Runs before every test, so replaceRewritesArchive's change to i0.bin is undone.
		Files.write(new File(arc, "i0.bin").toPath(), archive(frames));
	}

	@Test
	public void browsesRootsAndFolders() throws Exception
	{
		List list = browse();
		assertEquals("root1/", list.getString(0));

		// Inside a folder the list starts with "..", then subfolders ending in "/", then files.
		list = browse("root1/", "arc/");
		assertEquals("..", list.getString(0));
		assertEquals("sub/", list.getString(1));
		for (int i = 2; i < list.size(); i++)
			assertTrue(!list.getString(i).endsWith("/"));

		// Going up from arc/ lists root1 with ".." and its only folder.
		list = (List) select(list, "..");
		assertEquals(Arrays.asList("..", "arc/"), entries(list));

		list = (List) select(list, "..");
		assertEquals(Arrays.asList("root1/"), entries(list));
	}

	@Test
	public void opensArchiveAtFrameZero() throws Exception
	{
		assertFrame(open(), 0);
	}

	@Test
	public void nextWrapsAfterLastFrame() throws Exception
	{
		Form form = open();
		for (int i = 1; i < frames.length; i++)
			assertFrame(form = (Form) fire(form, ">>"), i);
		assertFrame((Form) fire(form, ">>"), 0);
	}

	@Test
	public void extractWritesFrameBesideArchive() throws Exception
	{
		// Two presses of ">>" move from frame 0 to frame 2, so the file written is named i02.png.
		Form form = (Form) fire(fire(open(), ">>"), ">>");
		assertEquals("Успешно!", ((Alert) fire(form, "Извлечь")).getString());
		assertArrayEquals(frames[2], Files.readAllBytes(new File(arc, "i02.png").toPath()));
	}

	@Test
	public void replaceRewritesArchive() throws Exception
	{
		// ">>" moves to frame 1, and "Заменить" opens a file list of the same folder.
		List list = (List) fire(fire(open(), ">>"), "Заменить");
		Form form = (Form) select(list, "new.png");

		assertEquals("i01.png", form.getTitle());
		assertEquals(70, ((ImageItem) form.get(0)).getImage().getWidth());

		byte[][] replaced = frames.clone();
		replaced[1] = png(70);
		// The whole archive must equal one built with only frame 1 swapped, so the record sizes
		// and the end marker must also be kept.
		assertArrayEquals(archive(replaced), Files.readAllBytes(new File(arc, "i0.bin").toPath()));
	}

	@Test
	public void backReturnsToArchiveFolder() throws Exception
	{
		List list = (List) fire(open(), "Назад");
		assertEquals("..", list.getString(0));
		assertTrue(entries(list).contains("i0.bin"));
		assertFrame((Form) select(list, "i0.bin"), 0);
	}

	@Test
	public void cutArchiveShowsAlert() throws Exception
	{
		byte[] whole = archive(frames);
		// Half the bytes stop the data partway through a record.
		Files.write(new File(arc, "cut.bin").toPath(), Arrays.copyOf(whole, whole.length / 2));

		Displayable shown = select(browse("root1/", "arc/"), "cut.bin");
		assertTrue(shown instanceof Alert);
		assertEquals("Внимание", shown.getTitle());
	}

	/** Opens the test archive from the browser. */
	private static Form open() throws Exception
	{
		return (Form) select(browse("root1/", "arc/"), "i0.bin");
	}

	private static void assertFrame(Form form, int n)
	{
		assertEquals("i0" + n + ".png", form.getTitle());
		assertEquals(n + 1, ((ImageItem) form.get(0)).getImage().getWidth());
	}

	/** Goes back to the roots list from whatever is shown, then opens the named entries. */
	private static List browse(String... names) throws Exception
	{
		Displayable d = AOWDecode_i0.dsp.getCurrent();
		// Only the roots list is a List whose first entry is not "..". On any other screen, Alerts
		// are dismissed, Forms take "Назад" and folder lists go up one level.
		while (!(d instanceof List) || ((List) d).getString(0).equals(".."))
			d = d instanceof Alert ? fire(d, Alert.DISMISS_COMMAND)
					: d instanceof Form ? fire(d, "Назад") : select((List) d, "..");

		for (String name : names)
			d = select((List) d, name);
		return (List) d;
	}

	private static Displayable select(List list, String name) throws Exception
	{
		// The entry must be present. With no match, indexOf gives -1.
		list.setSelectedIndex(entries(list).indexOf(name), true);
		return fire(list, List.SELECT_COMMAND);
	}

	private static Displayable fire(Displayable d, String label) throws Exception
	{
		for (Object c : (Vector<?>) call(d, "getCommands"))
			if (((Command) c).getLabel().equals(label))
				return fire(d, (Command) c);
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/** Fires the command as the phone does, through the screen's own listener, and waits for the next screen. */
	private static Displayable fire(Displayable d, Command c) throws Exception
	{
		((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
		// The command must lead to a new Displayable object. If the same screen were shown again,
		// this would time out.
		return await(shown -> shown != d);
	}

	private static Object call(Displayable d, String name) throws Exception
	{
		// getCommands and getCommandListener are looked up on Displayable itself, not on the
		// subclass, so they must be declared there.
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}

	private static Displayable await(Predicate<Displayable> shown) throws Exception
	{
		// Up to 200 checks with a 25 ms sleep after each one gives about five seconds before
		// failing.
		for (int i = 0; i < 200; i++, Thread.sleep(25))
		{
			// dsp may still be null while the MIDlet is starting.
			Displayable d = AOWDecode_i0.dsp == null ? null : AOWDecode_i0.dsp.getCurrent();
			if (d != null && shown.test(d))
				return d;
		}
		throw new AssertionError("screen did not change");
	}

	private static java.util.List<String> entries(List list)
	{
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			names.add(list.getString(i));
		return names;
	}

	private static byte[] png(int width) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** 90 records: record 0 and every third from 2 are empty (0 or negative), the other 59 hold the frames. */
	private static byte[] archive(byte[][] frames) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// n counts records and s counts frames. Record n = 1 holds frame 0, record 3 holds frame
		// 1, record 4 holds frame 2, and so on.
		for (int n = 0, s = 0; n < 90; n++)
		{
			out.writeByte(0);
			if (n == 0 || n % 3 == 2)
				out.writeShort(-n);
			else
			{
				out.writeShort(frames[s].length);
				out.write(frames[s++]);
			}
		}
		// The byte 0xff after the 90 records ends the archive.
		out.write(0xff);
		return bytes.toByteArray();
	}
}
