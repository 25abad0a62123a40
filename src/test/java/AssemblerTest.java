/*
 * Tests the assembler end to end by handing it listing files and checking what it prints and
 * writes. Most tests call assembler.main in this JVM through main or assemble, with System.out
 * captured by printed; the usage tests start a child JVM in the temporary folder instead. A
 * written chunk is loaded with LuaJ and run, and its printed output is compared, or its bytes are
 * compared with LuaC's dump of an equal Lua program. The TemporaryFolder rule gives each test
 * fresh files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.jse.JsePlatform;

/** Runs the assembler the way a user does and loads what it writes with LuaJ. */
public class AssemblerTest {
	static final String HELLO = "main function:\nGETGLOBAL r0 print\nLOADK r1 \"Hello, world!\"\nCALL r0 2 1\nRETURN r0 1\n";

	/** Constants of each kind, globals, a table, a closure, a conditional jump and a loop. */
	static final String FULL = "; every kind of operand\n"
			+ "main function:\n"
			+ "GETGLOBAL r0 print\n"
			+ "LOADK r1 \"tab:\\t quote:\\\" A:\\065 A1:\\0651 path:\\\\new\\\\065\\\\0.\"\n"
			+ "CALL r0 2 1\n"
			+ "[4] LOADK r0 0x10\n"
			+ "5 ADD r0 r0 2.5\n"
			+ "SETGLOBAL r0 answer\n"
			+ " \t \n"
			+ "GETGLOBAL r1 print\n"
			+ "GETGLOBAL r2 answer\n"
			+ "CALL r1 2 1\n"
			+ "LOADBOOL r0 true 0\n"
			+ "LOADBOOL r1 false 0\n"
			+ "GETGLOBAL r2 print\n"
			+ "MOVE r3 r0\n"
			+ "MOVE r4 r1\n"
			+ "CALL r2 3 1\n"
			+ "NEWTABLE r0 0 0\n"
			+ "SETTABLE r0 \"key\" -7\n"
			+ "GETTABLE r1 r0 \"key\"\n"
			+ "GETGLOBAL r2 print\n"
			+ "MOVE r3 r1\n"
			+ "CALL r2 2 1\n"
			+ "CLOSURE r0 squarefunction 1\n"
			+ "LOADK r1 9\n"
			+ "CALL r0 2 2\n"
			+ "EQ false r0 81\n"
			+ "JMP skip\n"
			+ "GETGLOBAL r1 print\n"
			+ "LOADK r2 \"see function x: here\"\n"
			+ "CALL r1 2 1\n"
			+ "skip:\n"
			+ "LOADK r0 1\n"
			+ "LOADK r1 3\n"
			+ "LOADK r2 1\n"
			+ "FORPREP r0 check\n"
			+ "; the loop body\n"
			+ "body:\n"
			+ "GETGLOBAL r4 print\n"
			+ "MOVE r5 r3\n"
			+ "CALL r4 2 1\n"
			+ "check: FORLOOP r0 body\n"
			+ "RETURN r0 1\n"
			+ "function squarefunction:\n"
			+ "MUL r1 r0 r0\n"
			+ "RETURN r1 2\n";

	/**
	 * 0x10 plus 2.5 gives 18.5. "\0651" yields "A1" because a decimal escape takes at most three
	 * digits. Doubled backslashes turn into "\092" first, so "\\new" and "\\065" stay literal
	 * text. 9 squared equals 81, so EQ skips the JMP and the print runs. The loop counts from 1 to
	 * 3 in steps of 1.
	 */
	static final String FULL_OUTPUT = "tab:\t quote:\" A:A A1:A1 path:\\new\\065\\0.\n18.5\ntrue\tfalse\n-7\nsee function x: here\n1\n2\n3\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readmeExampleWritesDOutThatPrintsItsString() throws Exception {
		// With no -o, the chunk goes to d.out in the working directory, which child sets to the
		// temporary folder.
		write("hello.lasm", HELLO);
		assertEquals("", child(0, "hello.lasm"));
		assertEquals("Hello, world!\n", run(new File(tmp.getRoot(), "d.out")));
	}

	@Test
	public void fullListingPrintsWhatItMeans() throws Exception {
		assertEquals(FULL_OUTPUT, run(assemble(FULL)));
	}

	@Test
	public void dashOWritesToThatName() throws Exception {
		write("hello.lasm", HELLO);
		assertEquals("", child(0, "-o", "hello.out", "hello.lasm"));
		assertFalse(new File(tmp.getRoot(), "d.out").exists());
		assertEquals("Hello, world!\n", run(new File(tmp.getRoot(), "hello.out")));
	}

	@Test
	public void dashBWritesABigEndianChunkThatRunsTheSame() throws Exception {
		// Byte 6 of a Lua 5.1 header is the endianness flag: 0 for big-endian, 1 for
		// little-endian.
		File big = assemble(FULL, "-b");
		assertEquals(0, Files.readAllBytes(big.toPath())[6]);
		assertEquals(1, Files.readAllBytes(assemble(FULL).toPath())[6]);
		// The chunk runs the same because LuaJ reads the flag and decodes either byte order.
		assertEquals(FULL_OUTPUT, run(big));
	}

	@Test
	public void usageTextAndItsErrors() throws Exception {
		String usage = "usage: assembler [options] [filename]\nAvailable options are:\n-h      print this help\n"
				+ "-b      big endian (default is little endian)\n-o name output to file name (default is d.out)\n";
		// -h and every usage error print the usage text and exit with status 1.
		assertEquals(usage, child(1, "-h"));
		assertEquals("assembler: no input file given\n" + usage, child(1));
		assertEquals("assembler: missing.lasm not found\n" + usage, child(1, "missing.lasm"));
		assertEquals("assembler: '-o' needs argument\n" + usage, child(1, "-o"));
		assertEquals("assembler: '-x' unkown option\n" + usage, child(1, "-x", "hello.lasm"));
	}

	@Test
	public void listingErrorsArePrintedAndWriteNoChunk() throws Exception {
		// Each case must print exactly one error and leave no chunk behind. The undefined-label
		// case below passes a file that newFile has already created, so only its printed text is
		// checked.
		assertListingError("main function:\nLOADK r0 1\nFOO r0 1\nRETURN r0 1\n", "ERROR: FOO : not a valid operator\n");
		assertListingError("main function:\nx:\nx: LOADK r0 1\nRETURN r0 1\n", "ERROR: label x: already defined at main\n");
		assertListingError("main function:\nLOADK r0 1\nLOADK r1 \"open\nRETURN r0 1\n",
				"ERROR: at function main could not parse instruction 2\nLOADK r1 \"open\n");
		// a function that defines no label at all
		assertEquals("ERROR: label nowhere: not defined at main\n", main("main function:\nJMP nowhere\nRETURN r0 1\n", "-o", tmp.newFile().getPath()));
	}

	@Test
	public void encodingMatchesLuaC() throws Exception {
		// iABx (LOADK), iABC with a constant operand (ADD), iAsBx with a backward jump (JMP)
		assertSameAsLuaC("main function:\nLOADK r0 1\ntop:\nADD r0 r0 1\nJMP top\nRETURN r0 1\n",
				"local a = 1 while true do a = a + 1 end");
		// a negative float and zero
		assertSameAsLuaC("main function:\nLOADK r0 -2.5\nLOADK r1 0\nRETURN r0 1\n", "local a, b = -2.5, 0");
	}

	@Test
	public void varargFunctionIsMarkedVararg() throws Exception {
		File chunk = assemble("main function:\nCLOSURE r0 f 0\nLOADK r1 \"x\"\nCALL r0 2 1\nRETURN r0 1\n"
				+ "function f:\nVARARG r0 2\nGETGLOBAL r1 print\nMOVE r2 r0\nCALL r1 2 1\nRETURN r0 1\n");
		// p[0] is the nested function f. 2 is the Lua 5.1 VARARG_ISVARARG flag.
		assertEquals(2, load(chunk).p[0].is_vararg);
		assertEquals("x\n", run(chunk));
	}

	void assertListingError(String listing, String error) throws Exception {
		File out = new File(tmp.getRoot(), "error.out");
		assertEquals(error, main(listing, "-o", out.getPath()));
		// The out file is not created beforehand, so its absence shows that nothing was written.
		assertFalse(out.exists());
	}

	/** Everything after the source name must equal LuaC's stripped chunk of the Lua program. */
	void assertSameAsLuaC(String listing, String lua) throws Exception {
		byte[] ours = Files.readAllBytes(assemble(listing).toPath());
		Prototype p = LuaC.compile(new ByteArrayInputStream(lua.getBytes(StandardCharsets.UTF_8)), "=ref");
		ByteArrayOutputStream ref = new ByteArrayOutputStream();
		// The first true strips debug info, and the last true writes little-endian, which is the
		// assembler's default.
		DumpState.dump(p, ref, true, DumpState.NUMBER_FORMAT_FLOATS_OR_DOUBLES, true);
		// Both chunks have a 12-byte header and a 4-byte size_t. LuaC's code starts at 12 + 4 =
		// 16, and ours at 12 + 4 + 2 = 18, after "@\0".
		byte[] theirs = ref.toByteArray();
		// header 12 bytes; our source is "@" (size 2, then "@\0"), the stripped one has size 0
		assertArrayEquals(Arrays.copyOfRange(theirs, 16, theirs.length), Arrays.copyOfRange(ours, 18, ours.length));
	}

	void write(String name, String text) throws IOException {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Assembles the listing through assembler.main and returns the chunk file. */
	File assemble(String listing, String... options) throws Exception {
		// newFile creates the file, so it exists before the assembler writes to it.
		File out = tmp.newFile();
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		// The "-o" path goes after the caller's options; main adds the listing path last.
		args.addAll(Arrays.asList("-o", out.getPath()));
		// A successful assembly prints nothing.
		assertEquals("", main(listing, args.toArray(new String[0])));
		return out;
	}

	/** Runs assembler.main in this JVM on the listing, after the options; returns what it printed. */
	String main(String listing, String... options) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		File file = tmp.newFile();
		Files.write(file.toPath(), listing.getBytes(StandardCharsets.UTF_8));
		args.add(file.getPath());
		// The listing path is the last argument, as the usage text lists it after the options.
		return printed(() -> assembler.main(args.toArray(new String[0])));
	}

	/** Loads the chunk with LuaJ and calls it; returns what it printed. */
	String run(File chunk) throws Exception {
		return printed(() -> {
			try (InputStream in = new FileInputStream(chunk)) {
				// The globals are built inside the action, after System.out is swapped, so the
				// chunk's print writes into the capture.
				LoadState.load(in, "chunk", JsePlatform.standardGlobals()).call();
			}
		});
	}

	Prototype load(File chunk) throws IOException {
		try (InputStream in = new FileInputStream(chunk)) {
			// loadBinaryChunk takes the chunk's first byte as a separate argument, so in.read()
			// consumes it here.
			return LoadState.loadBinaryChunk(in.read(), in, "chunk");
		}
	}

	interface Action {
		void run() throws Exception;
	}

	/** LuaJ's print and io.write go to the System.out of when its globals were made. */
	static String printed(Action action) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			action.run();
		} finally {
			// Flushing before the restore keeps output that is still buffered.
			System.out.flush();
			System.setOut(saved);
		}
		return out.toString("UTF-8");
	}

	/** Runs the assembler in a child JVM in the temporary folder, checks its exit status, returns its output. */
	String child(int status, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "assembler"));
		command.addAll(Arrays.asList(args));
		File output = tmp.newFile();
		// Merging stderr into stdout puts error messages into the returned text.
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(output).start();
		int exit = process.waitFor();
		String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// If the exit status differs, the failure message shows what the child printed.
		assertEquals(printed, status, exit);
		return printed;
	}
}
