/*
 * Turns a text listing of instructions into a binary output file by running as a LuaJ chunk whose
 * globals hold all shared state. main builds the standard globals and the arg table, then invokes
 * the chunk. onInvoke loads the re module and fills global tables: config holds instruction field
 * widths, bit positions and derived limits, while types, opcode and opmode map names to numbers
 * and options holds run settings. It then registers each helper class under a global name with the
 * same environment, so the helpers reach those tables and one another by name. Finally it checks
 * the arguments, reads and normalizes the input file, matches it against the grammar, validates
 * and parses it into the global parsed, and writes parsed to the output file only while
 * options.GENOUT stays true.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Extends VarArgFunction so that an instance can take a global table through setfenv and be called
 * like a Lua function; onInvoke reads and writes that table through the inherited env field.
 */
public class assembler extends VarArgFunction {
	/**
	 * Keys and values are built once as static LuaStrings and numbers, so every lookup and store
	 * below reuses the same objects instead of building new strings on each run.
	 */
	static final LuaValue REQUIRE = LuaString.valueOf("require");
	static final LuaValue RE = LuaString.valueOf("re");
	/**
	 * The two %s slots are left for a string.format call elsewhere; the usage text itself
	 * documents -h, -b and -o.
	 */
	static final LuaValue USAGE_TEXT = LuaString.valueOf("usage: %s [options] [filename]\nAvailable options are:\n-h      print this help\n-b      big endian (default is little endian)\n-o name output to file name (default is %s)\n");
	static final LuaValue USAGE_KEY = LuaString.valueOf("USAGE");
	static final LuaValue CONFIG = LuaString.valueOf("config");
	static final LuaValue SIGNATURE_KEY = LuaString.valueOf("SIGNATURE");
	static final LuaValue SIGNATURE_VALUE = LuaString.valueOf("\u001bLua");
	static final LuaValue VERSION_KEY = LuaString.valueOf("VERSION");
	static final LuaValue VERSION_VALUE = LuaValue.valueOf(81);
	static final LuaValue FORMAT_KEY = LuaString.valueOf("FORMAT");
	static final LuaValue ZERO = LuaValue.valueOf(0);
	static final LuaValue ENDIANNESS_KEY = LuaString.valueOf("ENDIANNESS");
	static final LuaValue ONE = LuaValue.valueOf(1);
	static final LuaValue INT_KEY = LuaString.valueOf("INT");
	static final LuaValue FOUR = LuaValue.valueOf(4);
	static final LuaValue SIZE_T_KEY = LuaString.valueOf("SIZE_T");
	static final LuaValue INSTRUCTION_KEY = LuaString.valueOf("INSTRUCTION");
	static final LuaValue LUA_NUMBER_KEY = LuaString.valueOf("LUA_NUMBER");
	static final LuaValue EIGHT = LuaValue.valueOf(8);
	static final LuaValue INTEGRAL_KEY = LuaString.valueOf("INTEGRAL");
	static final LuaValue SIZE_C_KEY = LuaString.valueOf("SIZE_C");
	static final LuaValue NINE = LuaValue.valueOf(9);
	static final LuaValue SIZE_B_KEY = LuaString.valueOf("SIZE_B");
	static final LuaValue SIZE_BX_KEY = LuaString.valueOf("SIZE_Bx");
	static final LuaValue SIZE_A_KEY = LuaString.valueOf("SIZE_A");
	static final LuaValue SIZE_OP_KEY = LuaString.valueOf("SIZE_OP");
	static final LuaValue SIX = LuaValue.valueOf(6);
	static final LuaValue POS_OP_KEY = LuaString.valueOf("POS_OP");
	static final LuaValue POS_A_KEY = LuaString.valueOf("POS_A");
	static final LuaValue POS_C_KEY = LuaString.valueOf("POS_C");
	static final LuaValue POS_B_KEY = LuaString.valueOf("POS_B");
	static final LuaValue POS_BX_KEY = LuaString.valueOf("POS_Bx");
	static final LuaValue IABC_KEY = LuaString.valueOf("iABC");
	static final LuaValue MATH = LuaString.valueOf("math");
	static final LuaValue LDEXP = LuaString.valueOf("ldexp");
	static final LuaValue MASK_OP_KEY = LuaString.valueOf("MASK_OP");
	static final LuaValue MASK_A_KEY = LuaString.valueOf("MASK_A");
	static final LuaValue MASK_B_KEY = LuaString.valueOf("MASK_B");
	static final LuaValue MASK_C_KEY = LuaString.valueOf("MASK_C");
	static final LuaValue MASK_BX_KEY = LuaString.valueOf("MASK_Bx");
	static final LuaValue FLOOR = LuaString.valueOf("floor");
	static final LuaValue TWO = LuaValue.valueOf(2);
	static final LuaValue MAXARG_SBX_KEY = LuaString.valueOf("MAXARG_sBx");
	static final LuaValue BITRK_KEY = LuaString.valueOf("BITRK");
	static final LuaValue TYPES = LuaString.valueOf("types");
	static final LuaValue LUA_TNIL_KEY = LuaString.valueOf("LUA_TNIL");
	static final LuaValue LUA_TBOOLEAN_KEY = LuaString.valueOf("LUA_TBOOLEAN");
	static final LuaValue LUA_TNUMBER_KEY = LuaString.valueOf("LUA_TNUMBER");
	static final LuaValue THREE = LuaValue.valueOf(3);
	static final LuaValue LUA_TSTRING_KEY = LuaString.valueOf("LUA_TSTRING");
	static final LuaValue OPCODE = LuaString.valueOf("opcode");
	static final LuaValue MOVE_KEY = LuaString.valueOf("MOVE");
	static final LuaValue LOADK_KEY = LuaString.valueOf("LOADK");
	static final LuaValue LOADBOOL_KEY = LuaString.valueOf("LOADBOOL");
	static final LuaValue LOADNIL_KEY = LuaString.valueOf("LOADNIL");
	static final LuaValue GETUPVAL_KEY = LuaString.valueOf("GETUPVAL");
	static final LuaValue GETGLOBAL_KEY = LuaString.valueOf("GETGLOBAL");
	static final LuaValue FIVE = LuaValue.valueOf(5);
	static final LuaValue GETTABLE_KEY = LuaString.valueOf("GETTABLE");
	static final LuaValue SETGLOBAL_KEY = LuaString.valueOf("SETGLOBAL");
	static final LuaValue SEVEN = LuaValue.valueOf(7);
	static final LuaValue SETUPVAL_KEY = LuaString.valueOf("SETUPVAL");
	static final LuaValue SETTABLE_KEY = LuaString.valueOf("SETTABLE");
	static final LuaValue NEWTABLE_KEY = LuaString.valueOf("NEWTABLE");
	static final LuaValue TEN = LuaValue.valueOf(10);
	static final LuaValue SELF_KEY = LuaString.valueOf("SELF");
	static final LuaValue ELEVEN = LuaValue.valueOf(11);
	static final LuaValue ADD_KEY = LuaString.valueOf("ADD");
	static final LuaValue TWELVE = LuaValue.valueOf(12);
	static final LuaValue SUB_KEY = LuaString.valueOf("SUB");
	static final LuaValue THIRTEEN = LuaValue.valueOf(13);
	static final LuaValue MUL_KEY = LuaString.valueOf("MUL");
	static final LuaValue FOURTEEN = LuaValue.valueOf(14);
	static final LuaValue DIV_KEY = LuaString.valueOf("DIV");
	static final LuaValue FIFTEEN = LuaValue.valueOf(15);
	static final LuaValue MOD_KEY = LuaString.valueOf("MOD");
	static final LuaValue SIXTEEN = LuaValue.valueOf(16);
	static final LuaValue POW_KEY = LuaString.valueOf("POW");
	static final LuaValue SEVENTEEN = LuaValue.valueOf(17);
	static final LuaValue UNM_KEY = LuaString.valueOf("UNM");
	static final LuaValue EIGHTEEN = LuaValue.valueOf(18);
	static final LuaValue NOT_KEY = LuaString.valueOf("NOT");
	static final LuaValue NINETEEN = LuaValue.valueOf(19);
	static final LuaValue LEN_KEY = LuaString.valueOf("LEN");
	static final LuaValue TWENTY = LuaValue.valueOf(20);
	static final LuaValue CONCAT_KEY = LuaString.valueOf("CONCAT");
	static final LuaValue TWENTY_ONE = LuaValue.valueOf(21);
	static final LuaValue JMP_KEY = LuaString.valueOf("JMP");
	static final LuaValue TWENTY_TWO = LuaValue.valueOf(22);
	static final LuaValue EQ_KEY = LuaString.valueOf("EQ");
	static final LuaValue TWENTY_THREE = LuaValue.valueOf(23);
	static final LuaValue LT_KEY = LuaString.valueOf("LT");
	static final LuaValue TWENTY_FOUR = LuaValue.valueOf(24);
	static final LuaValue LE_KEY = LuaString.valueOf("LE");
	static final LuaValue TWENTY_FIVE = LuaValue.valueOf(25);
	static final LuaValue TEST_KEY = LuaString.valueOf("TEST");
	static final LuaValue TWENTY_SIX = LuaValue.valueOf(26);
	static final LuaValue TESTSET_KEY = LuaString.valueOf("TESTSET");
	static final LuaValue TWENTY_SEVEN = LuaValue.valueOf(27);
	static final LuaValue CALL_KEY = LuaString.valueOf("CALL");
	static final LuaValue TWENTY_EIGHT = LuaValue.valueOf(28);
	static final LuaValue TAILCALL_KEY = LuaString.valueOf("TAILCALL");
	static final LuaValue TWENTY_NINE = LuaValue.valueOf(29);
	static final LuaValue RETURN_KEY = LuaString.valueOf("RETURN");
	static final LuaValue THIRTY = LuaValue.valueOf(30);
	static final LuaValue FORLOOP_KEY = LuaString.valueOf("FORLOOP");
	static final LuaValue THIRTY_ONE = LuaValue.valueOf(31);
	static final LuaValue FORPREP_KEY = LuaString.valueOf("FORPREP");
	static final LuaValue THIRTY_TWO = LuaValue.valueOf(32);
	static final LuaValue TFORLOOP_KEY = LuaString.valueOf("TFORLOOP");
	static final LuaValue THIRTY_THREE = LuaValue.valueOf(33);
	static final LuaValue SETLIST_KEY = LuaString.valueOf("SETLIST");
	static final LuaValue THIRTY_FOUR = LuaValue.valueOf(34);
	static final LuaValue CLOSE_OP_KEY = LuaString.valueOf("CLOSE");
	static final LuaValue THIRTY_FIVE = LuaValue.valueOf(35);
	static final LuaValue CLOSURE_KEY = LuaString.valueOf("CLOSURE");
	static final LuaValue THIRTY_SIX = LuaValue.valueOf(36);
	static final LuaValue VARARG_KEY = LuaString.valueOf("VARARG");
	static final LuaValue THIRTY_SEVEN = LuaValue.valueOf(37);
	static final LuaValue OPMODE = LuaString.valueOf("opmode");
	static final LuaValue IABX_KEY = LuaString.valueOf("iABx");
	static final LuaValue IASBX_KEY = LuaString.valueOf("iAsBx");
	static final LuaValue OPTIONS = LuaString.valueOf("options");
	static final LuaValue INPUT_KEY = LuaString.valueOf("INPUT");
	static final LuaValue OUTPUT_KEY = LuaString.valueOf("OUTPUT");
	static final LuaValue DEFAULT_OUTPUT = LuaString.valueOf("d.out");
	static final LuaValue GENOUT_KEY = LuaString.valueOf("GENOUT");
	static final LuaValue PARSED = LuaString.valueOf("parsed");
	static final LuaValue NUM_PAR = LuaString.valueOf("num_par");
	static final LuaValue MAIN = LuaString.valueOf("main");
	/**
	 * Only the braced parts are captured, so in an instruction the label, op name and each param
	 * are kept while a leading number and a bracketed [n] are matched and dropped. Each -> {}
	 * packs the captures of its rule into a table. The result is therefore one table per function:
	 * first the function name (or "main") from the header, then one table per instruction line. A
	 * label-only line gives a one-element table, and comment lines give nothing.
	 */
	static final LuaValue GRAMMAR_TEXT = LuaString.valueOf("  prog <- ( <function> )* -> {}\n  function <- <header> ( <instruction> )+ -> {}\n  header <- ( <s> %nl )* <comment>? <s> (<user> / <main>) ( <s> %nl )+\n  user <- ( \"function\" <s> {<name>} <s> \":\" )\n  main <- ( {\"main\"} <s> \"function\" <s> \":\" )\n  number <- <hex> / <float> / <int>\n  int <- \"-\"? [0-9]+\n  e <- [eE][+-]?[0-9]+\n  float <- \"-\"? ([0-9]+\".\"[0-9]* / \".\"[0-9]+) <e>? / \"-\"? [0-9]+ <e>\n  hex <- \"-\"? \"0\"[xX][0-9a-fA-F]+\n  name <- [a-zA-Z_][a-zA-Z0-9_]*\n  label <- <name> \":\"\n  string <- '\"' ('\\\\' / '\\\"' / !'\"' .)* '\"'\n  instruction <- <comment> / ( ( <s> ( {<label>} / <number>)? <s> <ln>? <s> {<op>} ( <s> {<param>} )+ ( <s> %nl )+ ) -> {} ) /\n      ( ( <s> {<label>} ( <s> %nl )+ ) -> {} )\n  op <- [a-zA-Z]+\n  param <- <register> / <number> / <name> / <string>\n  register <- ( [rR] %d+ ) / \"true\" / \"false\"\n  s <- ( !%nl %s )*\n  ln <- \"[\" <number> \"]\"\n  comment <- <s> ';' (!%nl .)* ( <s> %nl )+\n");
	static final LuaValue GRAMMAR_KEY = LuaString.valueOf("grammar");
	static final LuaValue USAGE_FUNC = LuaString.valueOf("usage");
	static final LuaValue DOARGS = LuaString.valueOf("doargs");
	static final LuaValue PRINT_TABLE = LuaString.valueOf("print_table");
	static final LuaValue PRINT_ERROR = LuaString.valueOf("print_error");
	static final LuaValue IS_FUNC_NAME = LuaString.valueOf("is_func_name");
	static final LuaValue PARSE_REG = LuaString.valueOf("parse_reg");
	static final LuaValue PARSE_CONST_TYPE = LuaString.valueOf("parse_const_type");
	static final LuaValue PARSE_BOOL = LuaString.valueOf("parse_bool");
	static final LuaValue GET_OP_MODE = LuaString.valueOf("get_op_mode");
	static final LuaValue SET_REG = LuaString.valueOf("set_reg");
	static final LuaValue SET_OP = LuaString.valueOf("set_op");
	static final LuaValue SET_ARG_A = LuaString.valueOf("set_arg_a");
	static final LuaValue SET_ARG_B = LuaString.valueOf("set_arg_b");
	static final LuaValue SET_ARG_C = LuaString.valueOf("set_arg_c");
	static final LuaValue SET_ARG_BX = LuaString.valueOf("set_arg_bx");
	static final LuaValue SET_ARG_SBX = LuaString.valueOf("set_arg_sbx");
	static final LuaValue SET_CONST = LuaString.valueOf("set_const");
	static final LuaValue SET_FUNC = LuaString.valueOf("set_func");
	static final LuaValue SET_UPVAL = LuaString.valueOf("set_upval");
	static final LuaValue CHECK_LABEL = LuaString.valueOf("check_label");
	static final LuaValue IS_LABEL = LuaString.valueOf("is_label");
	static final LuaValue SET_LABEL = LuaString.valueOf("set_label");
	static final LuaValue PARSE_INST = LuaString.valueOf("parse_inst");
	static final LuaValue PARSE_FUNC = LuaString.valueOf("parse_func");
	static final LuaValue SET_VARARG = LuaString.valueOf("set_vararg");
	static final LuaValue FIX_FUNCTION_VALUES = LuaString.valueOf("fix_function_values");
	static final LuaValue PARSE_ALL = LuaString.valueOf("parse_all");
	static final LuaValue WRITE_BYTE = LuaString.valueOf("write_byte");
	static final LuaValue WRITE_SOURCE_NAME = LuaString.valueOf("write_source_name");
	static final LuaValue WRITE_HEADER = LuaString.valueOf("write_header");
	static final LuaValue MAX_INT = LuaString.valueOf("max_int");
	static final LuaValue GEN_INT = LuaString.valueOf("gen_int");
	static final LuaValue WRITE_INT = LuaString.valueOf("write_int");
	static final LuaValue WRITE_FUNCTION_VALUES = LuaString.valueOf("write_function_values");
	static final LuaValue GEN_IABC = LuaString.valueOf("gen_iABC");
	static final LuaValue GEN_IABX = LuaString.valueOf("gen_iABx");
	static final LuaValue GEN_IASBX = LuaString.valueOf("gen_iAsBx");
	static final LuaValue WRITE_INSTRUCTION = LuaString.valueOf("write_instruction");
	static final LuaValue WRITE_INSTRUCTIONS = LuaString.valueOf("write_instructions");
	static final LuaValue GEN_LEN = LuaString.valueOf("gen_len");
	static final LuaValue WRITE_LEN = LuaString.valueOf("write_len");
	static final LuaValue FIX_STR = LuaString.valueOf("fix_str");
	static final LuaValue WRITE_STR = LuaString.valueOf("write_str");
	static final LuaValue GET_BYTE = LuaString.valueOf("get_byte");
	static final LuaValue CONVERT_NUMBER = LuaString.valueOf("convert_number");
	static final LuaValue WRITE_NUMBER = LuaString.valueOf("write_number");
	static final LuaValue WRITE_CONSTANT = LuaString.valueOf("write_constant");
	static final LuaValue WRITE_CONSTANTS = LuaString.valueOf("write_constants");
	static final LuaValue WRITE_LOCALS = LuaString.valueOf("write_locals");
	static final LuaValue WRITE_UPVALUES = LuaString.valueOf("write_upvalues");
	static final LuaValue WRITE_FUNCTION_BLOCK = LuaString.valueOf("write_function_block");
	static final LuaValue WRITE_BIN = LuaString.valueOf("write_bin");
	static final LuaValue SCAN_FILE = LuaString.valueOf("scan_file");
	static final LuaValue CHECK_TABLE = LuaString.valueOf("check_table");
	static final LuaValue EXISTS = LuaString.valueOf("exists");
	static final LuaValue ARG = LuaString.valueOf("arg");
	static final LuaValue NO_INPUT_MESSAGE = LuaString.valueOf("no input file given");
	static final LuaValue NOT_FOUND_SUFFIX = LuaString.valueOf(" not found");
	static final LuaValue COMPILE = LuaString.valueOf("compile");
	static final LuaValue IO = LuaString.valueOf("io");
	static final LuaValue OPEN = LuaString.valueOf("open");
	static final LuaValue READ_MODE = LuaString.valueOf("r");
	static final LuaValue INPUT_FILE = LuaString.valueOf("input");
	static final LuaValue READ = LuaString.valueOf("read");
	static final LuaValue READ_ALL_FORMAT = LuaString.valueOf("*a");
	static final LuaValue CONTENTS = LuaString.valueOf("contents");
	static final LuaValue CLOSE = LuaString.valueOf("close");
	static final LuaValue GSUB = LuaString.valueOf("gsub");
	static final LuaValue CRLF = LuaString.valueOf("\r\n");
	static final LuaValue LF = LuaString.valueOf("\n");
	static final LuaValue MATCH = LuaString.valueOf("match");
	static final LuaValue WRITE_BINARY_MODE = LuaString.valueOf("wb");
	static final LuaValue OUTPUT_FILE = LuaString.valueOf("output");
	static final LuaValue PROGRAM_NAME = LuaString.valueOf("assembler");

	/**
	 * Runs the chunk as the stand-alone Lua interpreter runs a script: standard globals, arg[0]
	 * the program name and arg[1..n] the command-line words.
	 */
	public static void main(String[] args) {
		// standardGlobals supplies the io, math and string libraries and require, all of which
		// onInvoke looks up by name.
		LuaValue globals = JsePlatform.standardGlobals();
		LuaValue arg = LuaValue.tableOf();
		// arg[0] holds the program name and the words follow from index 1, so #arg counts only the
		// user's arguments; for example, "-o x.out prog.s" gives #arg = 3.
		arg.set(ZERO, PROGRAM_NAME);
		for (int i = 0; i < args.length; i++) {
			arg.set(i + 1, LuaValue.valueOf(args[i]));
		}
		globals.set(ARG, arg);
		// setfenv must run before call, because onInvoke resolves every global through env and
		// would not see arg or the libraries without it.
		LuaValue chunk = new assembler();
		chunk.setfenv(globals);
		chunk.call();
	}

	/**
	 * Runs as the chunk's top level. All definitions come first and the driver code comes last,
	 * because the driver looks up config, options and the helpers by name at the moment each call
	 * is made.
	 */
	@Override
	public final Varargs onInvoke(Varargs args) {
		// The returned module is discarded; the later re.compile call reads the global named re,
		// so this step counts on require leaving that global defined.
		LuaValue v0 = env.get(REQUIRE);
		LuaValue v1 = RE;
		v0.call(v1);

		v0 = USAGE_TEXT;
		env.set(USAGE_KEY, v0);

		// Every store below fetches config again from env rather than holding a Java reference, so
		// each statement works on whatever table the global config names at that moment.
		v0 = LuaValue.tableOf(0, 0);
		env.set(CONFIG, v0);

		v0 = env.get(CONFIG);
		v0.set(SIGNATURE_KEY, SIGNATURE_VALUE);

		v0 = env.get(CONFIG);
		v0.set(VERSION_KEY, VERSION_VALUE);

		v0 = env.get(CONFIG);
		v0.set(FORMAT_KEY, ZERO);

		v0 = env.get(CONFIG);
		v0.set(ENDIANNESS_KEY, ONE);

		v0 = env.get(CONFIG);
		v0.set(INT_KEY, FOUR);

		v0 = env.get(CONFIG);
		v0.set(SIZE_T_KEY, FOUR);

		v0 = env.get(CONFIG);
		v0.set(INSTRUCTION_KEY, FOUR);

		v0 = env.get(CONFIG);
		v0.set(LUA_NUMBER_KEY, EIGHT);

		v0 = env.get(CONFIG);
		v0.set(INTEGRAL_KEY, ZERO);

		v0 = env.get(CONFIG);
		v0.set(SIZE_C_KEY, NINE);

		v0 = env.get(CONFIG);
		v0.set(SIZE_B_KEY, NINE);

		// SIZE_Bx is the sum of the C and B widths, 9 + 9 = 18, so Bx covers exactly the bits that
		// C and B share in an iABC instruction.
		v0 = env.get(CONFIG);
		v1 = env.get(CONFIG);
		v1 = v1.get(SIZE_C_KEY);
		LuaValue v2 = env.get(CONFIG);
		v2 = v2.get(SIZE_B_KEY);
		v1 = v1.add(v2);
		v0.set(SIZE_BX_KEY, v1);

		v0 = env.get(CONFIG);
		v0.set(SIZE_A_KEY, EIGHT);

		v0 = env.get(CONFIG);
		v0.set(SIZE_OP_KEY, SIX);

		v0 = env.get(CONFIG);
		v0.set(POS_OP_KEY, ZERO);

		// Fields are laid out from bit 0 upward as OP, A, C, B, and each position is the previous
		// position plus its width: POS_A = 0 + 6 = 6.
		v0 = env.get(CONFIG);
		v1 = env.get(CONFIG);
		v1 = v1.get(POS_OP_KEY);
		v2 = env.get(CONFIG);
		v2 = v2.get(SIZE_OP_KEY);
		v1 = v1.add(v2);
		v0.set(POS_A_KEY, v1);

		// POS_C = POS_A + SIZE_A = 6 + 8 = 14.
		v0 = env.get(CONFIG);
		v1 = env.get(CONFIG);
		v1 = v1.get(POS_A_KEY);
		v2 = env.get(CONFIG);
		v2 = v2.get(SIZE_A_KEY);
		v1 = v1.add(v2);
		v0.set(POS_C_KEY, v1);

		// POS_B = POS_C + SIZE_C = 14 + 9 = 23; B then ends at 23 + 9 = 32, which fills the 4-byte
		// INSTRUCTION size exactly.
		v0 = env.get(CONFIG);
		v1 = env.get(CONFIG);
		v1 = v1.get(POS_C_KEY);
		v2 = env.get(CONFIG);
		v2 = v2.get(SIZE_C_KEY);
		v1 = v1.add(v2);
		v0.set(POS_B_KEY, v1);

		// Bx starts where C starts, so it spans bits 14 through 31 (14 + 18 = 32) and takes the
		// place of both C and B.
		v0 = env.get(CONFIG);
		v1 = env.get(CONFIG);
		v1 = v1.get(POS_C_KEY);
		v0.set(POS_BX_KEY, v1);

		// Array of field widths in layout order, which is OP, A, C, B and not alphabetical: {6, 8,
		// 9, 9}.
		v0 = env.get(CONFIG);
		v1 = LuaValue.tableOf(4, 0);
		v2 = env.get(CONFIG);
		v2 = v2.get(SIZE_OP_KEY);
		LuaValue v3 = env.get(CONFIG);
		v3 = v3.get(SIZE_A_KEY);
		LuaValue v4 = env.get(CONFIG);
		v4 = v4.get(SIZE_C_KEY);
		LuaValue v5 = env.get(CONFIG);
		v5 = v5.get(SIZE_B_KEY);
		v1.rawset(1, v2);
		v1.rawset(2, v3);
		v1.rawset(3, v4);
		v1.rawset(4, v5);
		v0.set(IABC_KEY, v1);

		// math.ldexp(1, n) is 2^n, so each MASK_ value holds the number of distinct values its
		// field can take rather than an all-ones bit pattern: MASK_OP = 2^6 = 64.
		v0 = env.get(CONFIG);
		v1 = env.get(MATH);
		v1 = v1.get(LDEXP);
		v2 = ONE;
		v3 = env.get(CONFIG);
		v3 = v3.get(SIZE_OP_KEY);
		v1 = v1.call(v2, v3);
		v0.set(MASK_OP_KEY, v1);

		// MASK_A = 2^8 = 256.
		v0 = env.get(CONFIG);
		v1 = env.get(MATH);
		v1 = v1.get(LDEXP);
		v2 = ONE;
		v3 = env.get(CONFIG);
		v3 = v3.get(SIZE_A_KEY);
		v1 = v1.call(v2, v3);
		v0.set(MASK_A_KEY, v1);

		// MASK_B and MASK_C are both 2^9 = 512, since both fields are 9 bits wide.
		v0 = env.get(CONFIG);
		v1 = env.get(MATH);
		v1 = v1.get(LDEXP);
		v2 = ONE;
		v3 = env.get(CONFIG);
		v3 = v3.get(SIZE_B_KEY);
		v1 = v1.call(v2, v3);
		v0.set(MASK_B_KEY, v1);

		v0 = env.get(CONFIG);
		v1 = env.get(MATH);
		v1 = v1.get(LDEXP);
		v2 = ONE;
		v3 = env.get(CONFIG);
		v3 = v3.get(SIZE_C_KEY);
		v1 = v1.call(v2, v3);
		v0.set(MASK_C_KEY, v1);

		// MASK_Bx = 2^18 = 262144, computed from the SIZE_Bx sum stored above, so that entry has
		// to exist before this line runs.
		v0 = env.get(CONFIG);
		v1 = env.get(MATH);
		v1 = v1.get(LDEXP);
		v2 = ONE;
		v3 = env.get(CONFIG);
		v3 = v3.get(SIZE_BX_KEY);
		v1 = v1.call(v2, v3);
		v0.set(MASK_BX_KEY, v1);

		// Half of the Bx range, rounded down, is the largest signed offset: floor((262144 - 1) /
		// 2) = floor(131071.5) = 131071.
		v0 = env.get(CONFIG);
		v1 = env.get(MATH);
		v1 = v1.get(FLOOR);
		v2 = env.get(CONFIG);
		v2 = v2.get(MASK_BX_KEY);
		v2 = v2.sub(ONE);
		v2 = v2.div(TWO);
		v1 = v1.call(v2);
		v0.set(MAXARG_SBX_KEY, v1);

		// BITRK = 2^(9 - 1) = 256, the value of the top bit of the 9-bit B field.
		v0 = env.get(CONFIG);
		v1 = env.get(MATH);
		v1 = v1.get(LDEXP);
		v2 = ONE;
		v3 = env.get(CONFIG);
		v3 = v3.get(SIZE_B_KEY);
		v3 = v3.sub(ONE);
		v1 = v1.call(v2, v3);
		v0.set(BITRK_KEY, v1);

		// Numeric type tags by name; the codes stored are 0, 1, 3 and 4, and 2 is not assigned
		// here.
		v0 = LuaValue.tableOf(0, 0);
		env.set(TYPES, v0);

		v0 = env.get(TYPES);
		v0.set(LUA_TNIL_KEY, ZERO);

		v0 = env.get(TYPES);
		v0.set(LUA_TBOOLEAN_KEY, ONE);

		v0 = env.get(TYPES);
		v0.set(LUA_TNUMBER_KEY, THREE);

		v0 = env.get(TYPES);
		v0.set(LUA_TSTRING_KEY, FOUR);

		v0 = LuaValue.tableOf(0, 0);
		env.set(OPCODE, v0);

		// Opcode names map to the numbers 0 through 37 in a fixed order. Storing this table at the
		// end replaces the empty table stored at the start, so later lookups see only this filled
		// one.
		v0 = LuaValue.tableOf(0, 26);
		v0.set(MOVE_KEY, ZERO);
		v0.set(LOADK_KEY, ONE);
		v0.set(LOADBOOL_KEY, TWO);
		v0.set(LOADNIL_KEY, THREE);
		v0.set(GETUPVAL_KEY, FOUR);
		v0.set(GETGLOBAL_KEY, FIVE);
		v0.set(GETTABLE_KEY, SIX);
		v0.set(SETGLOBAL_KEY, SEVEN);
		v0.set(SETUPVAL_KEY, EIGHT);
		v0.set(SETTABLE_KEY, NINE);
		v0.set(NEWTABLE_KEY, TEN);
		v0.set(SELF_KEY, ELEVEN);
		v0.set(ADD_KEY, TWELVE);
		v0.set(SUB_KEY, THIRTEEN);
		v0.set(MUL_KEY, FOURTEEN);
		v0.set(DIV_KEY, FIFTEEN);
		v0.set(MOD_KEY, SIXTEEN);
		v0.set(POW_KEY, SEVENTEEN);
		v0.set(UNM_KEY, EIGHTEEN);
		v0.set(NOT_KEY, NINETEEN);
		v0.set(LEN_KEY, TWENTY);
		v0.set(CONCAT_KEY, TWENTY_ONE);
		v0.set(JMP_KEY, TWENTY_TWO);
		v0.set(EQ_KEY, TWENTY_THREE);
		v0.set(LT_KEY, TWENTY_FOUR);
		v0.set(LE_KEY, TWENTY_FIVE);
		v0.set(TEST_KEY, TWENTY_SIX);
		v0.set(TESTSET_KEY, TWENTY_SEVEN);
		v0.set(CALL_KEY, TWENTY_EIGHT);
		v0.set(TAILCALL_KEY, TWENTY_NINE);
		v0.set(RETURN_KEY, THIRTY);
		v0.set(FORLOOP_KEY, THIRTY_ONE);
		v0.set(FORPREP_KEY, THIRTY_TWO);
		v0.set(TFORLOOP_KEY, THIRTY_THREE);
		v0.set(SETLIST_KEY, THIRTY_FOUR);
		v0.set(CLOSE_OP_KEY, THIRTY_FIVE);
		v0.set(CLOSURE_KEY, THIRTY_SIX);
		v0.set(VARARG_KEY, THIRTY_SEVEN);
		env.set(OPCODE, v0);

		// Instruction formats by name: iABC is 0, iABx is 1 and iAsBx is 2.
		v0 = LuaValue.tableOf(0, 0);
		env.set(OPMODE, v0);

		v0 = env.get(OPMODE);
		v0.set(IABC_KEY, ZERO);

		v0 = env.get(OPMODE);
		v0.set(IABX_KEY, ONE);

		v0 = env.get(OPMODE);
		v0.set(IASBX_KEY, TWO);

		// Defaults before argument parsing: no input, output to d.out, and GENOUT true. INPUT
		// stays nil unless something sets it, which the nil check after doargs relies on.
		v0 = LuaValue.tableOf(0, 0);
		env.set(OPTIONS, v0);

		v0 = env.get(OPTIONS);
		v0.set(INPUT_KEY, LuaValue.NIL);

		v0 = env.get(OPTIONS);
		v0.set(OUTPUT_KEY, DEFAULT_OUTPUT);

		v0 = env.get(OPTIONS);
		v0.set(GENOUT_KEY, LuaValue.TRUE);

		// parsed starts empty and is filled in place by parse_all, then handed to write_bin, so
		// both helpers share this one table.
		v0 = LuaValue.tableOf(0, 0);
		env.set(PARSED, v0);

		// num_par starts with only the main entry set to 0; nothing else in this chunk reads or
		// changes it.
		v0 = LuaValue.tableOf(0, 0);
		env.set(NUM_PAR, v0);

		v0 = env.get(NUM_PAR);
		v0.set(MAIN, ZERO);

		// re grammar for the source text. A program is a sequence of functions; each starts with a
		// "main function:" or "function name:" header followed by one or more instructions. An
		// instruction line is an opcode with parameters, optionally prefixed by a label or a
		// number and a bracketed [n]. Lines starting with ';' are comments. Registers are r/R
		// followed by digits, or true/false. Every header and instruction line must end in %nl, so
		// line endings decide whether a file matches; lines of only spaces or tabs are passed over.
		v0 = GRAMMAR_TEXT;
		env.set(GRAMMAR_KEY, v0);

		// Every helper gets the same env through setfenv before it is stored, so its own global
		// lookups reach config, opcode, options and the other helpers. The order of registration
		// among the helpers does not matter, because each one is looked up by name only when it is
		// called.
		v0 = new Usage();
		v0.setfenv(env);
		env.set(USAGE_FUNC, v0);

		v0 = new ParseOptions();
		v0.setfenv(env);
		env.set(DOARGS, v0);

		v0 = new PrintTable();
		v0.setfenv(env);
		env.set(PRINT_TABLE, v0);

		v0 = new PrintError();
		v0.setfenv(env);
		env.set(PRINT_ERROR, v0);

		v0 = new IsFuncName();
		v0.setfenv(env);
		env.set(IS_FUNC_NAME, v0);

		v0 = new ParseRegister();
		v0.setfenv(env);
		env.set(PARSE_REG, v0);

		v0 = new ParseConstType();
		v0.setfenv(env);
		env.set(PARSE_CONST_TYPE, v0);

		v0 = new ParseRegister();
		v0.setfenv(env);
		env.set(PARSE_BOOL, v0);

		v0 = new GetOpMode();
		v0.setfenv(env);
		env.set(GET_OP_MODE, v0);

		v0 = new SetReg();
		v0.setfenv(env);
		env.set(SET_REG, v0);

		v0 = new SetFieldO();
		v0.setfenv(env);
		env.set(SET_OP, v0);

		v0 = new SetFieldA();
		v0.setfenv(env);
		env.set(SET_ARG_A, v0);

		v0 = new SetFieldB();
		v0.setfenv(env);
		env.set(SET_ARG_B, v0);

		v0 = new SetFieldC();
		v0.setfenv(env);
		env.set(SET_ARG_C, v0);

		v0 = new SetFieldBx();
		v0.setfenv(env);
		env.set(SET_ARG_BX, v0);

		v0 = new SetFieldSBx();
		v0.setfenv(env);
		env.set(SET_ARG_SBX, v0);

		v0 = new AddConstant();
		v0.setfenv(env);
		env.set(SET_CONST, v0);

		v0 = new AddFunction();
		v0.setfenv(env);
		env.set(SET_FUNC, v0);

		v0 = new AddUpvalue();
		v0.setfenv(env);
		env.set(SET_UPVAL, v0);

		v0 = new FindColon();
		v0.setfenv(env);
		env.set(CHECK_LABEL, v0);

		v0 = new EndsWithColon();
		v0.setfenv(env);
		env.set(IS_LABEL, v0);

		v0 = new DefineLabel();
		v0.setfenv(env);
		env.set(SET_LABEL, v0);

		v0 = new ParseInstruction();
		v0.setfenv(env);
		env.set(PARSE_INST, v0);

		v0 = new ParseInstructions();
		v0.setfenv(env);
		env.set(PARSE_FUNC, v0);

		v0 = new SetIsVararg();
		v0.setfenv(env);
		env.set(SET_VARARG, v0);

		v0 = new FixFunctionValues();
		v0.setfenv(env);
		env.set(FIX_FUNCTION_VALUES, v0);

		v0 = new ParseFunctions();
		v0.setfenv(env);
		env.set(PARSE_ALL, v0);

		v0 = new WriteChar();
		v0.setfenv(env);
		env.set(WRITE_BYTE, v0);

		v0 = new WriteSourceName();
		v0.setfenv(env);
		env.set(WRITE_SOURCE_NAME, v0);

		v0 = new WriteHeader();
		v0.setfenv(env);
		env.set(WRITE_HEADER, v0);

		v0 = new MaxInt();
		v0.setfenv(env);
		env.set(MAX_INT, v0);

		v0 = new IntToBytes();
		v0.setfenv(env);
		env.set(GEN_INT, v0);

		v0 = new WriteInt();
		v0.setfenv(env);
		env.set(WRITE_INT, v0);

		v0 = new WriteFunctionHeader();
		v0.setfenv(env);
		env.set(WRITE_FUNCTION_VALUES, v0);

		v0 = new GenIABC();
		v0.setfenv(env);
		env.set(GEN_IABC, v0);

		v0 = new GenIABx();
		v0.setfenv(env);
		env.set(GEN_IABX, v0);

		v0 = new GenIAsBx();
		v0.setfenv(env);
		env.set(GEN_IASBX, v0);

		v0 = new AssembleInstruction();
		v0.setfenv(env);
		env.set(WRITE_INSTRUCTION, v0);

		v0 = new WriteInstructions();
		v0.setfenv(env);
		env.set(WRITE_INSTRUCTIONS, v0);

		v0 = new GenLen();
		v0.setfenv(env);
		env.set(GEN_LEN, v0);

		v0 = new WriteLen();
		v0.setfenv(env);
		env.set(WRITE_LEN, v0);

		v0 = new FixStr();
		v0.setfenv(env);
		env.set(FIX_STR, v0);

		v0 = new WriteStr();
		v0.setfenv(env);
		env.set(WRITE_STR, v0);

		v0 = new GetByte();
		v0.setfenv(env);
		env.set(GET_BYTE, v0);

		v0 = new ConvertNumber();
		v0.setfenv(env);
		env.set(CONVERT_NUMBER, v0);

		v0 = new WriteNumber();
		v0.setfenv(env);
		env.set(WRITE_NUMBER, v0);

		v0 = new WriteValue();
		v0.setfenv(env);
		env.set(WRITE_CONSTANT, v0);

		v0 = new WriteConstants();
		v0.setfenv(env);
		env.set(WRITE_CONSTANTS, v0);

		v0 = new WriteLocals();
		v0.setfenv(env);
		env.set(WRITE_LOCALS, v0);

		v0 = new WriteUpvalues();
		v0.setfenv(env);
		env.set(WRITE_UPVALUES, v0);

		v0 = new WriteFunctionBlock();
		v0.setfenv(env);
		env.set(WRITE_FUNCTION_BLOCK, v0);

		v0 = new WriteMainFunction();
		v0.setfenv(env);
		env.set(WRITE_BIN, v0);

		v0 = new ScanFile();
		v0.setfenv(env);
		env.set(SCAN_FILE, v0);

		v0 = new ValidateFunctions();
		v0.setfenv(env);
		env.set(CHECK_TABLE, v0);

		v0 = new FileExists();
		v0.setfenv(env);
		env.set(EXISTS, v0);

		// With no user words (#arg is 0), usage is called with the missing-input message before
		// any option parsing.
		v0 = env.get(ARG);
		v0 = v0.len();
		if (v0.lt_b(ONE)) {
			v0 = env.get(USAGE_FUNC);
			v1 = NO_INPUT_MESSAGE;
			v0.call(v1);
		}

		// doargs is passed no arguments, so it can only reach the command line and options through
		// globals.
		v0 = env.get(DOARGS);
		v0.call();

		v0 = env.get(OPTIONS);
		v0 = v0.get(INPUT_KEY);
		// Catches the case where arguments were given but none of them set an input name, for
		// example only "-b".
		if (v0.eq_b(LuaValue.NIL)) {
			v0 = env.get(USAGE_FUNC);
			v1 = NO_INPUT_MESSAGE;
			v0.call(v1);
		}

		// A falsy result from exists, whether nil or false, leads to usage with the input name
		// followed by " not found".
		v0 = env.get(EXISTS);
		v1 = env.get(OPTIONS);
		v1 = v1.get(INPUT_KEY);
		v0 = v0.call(v1);
		if (!v0.toboolean()) {
			v0 = env.get(USAGE_FUNC);
			v1 = env.get(OPTIONS);
			v1 = v1.get(INPUT_KEY);
			v2 = NOT_FOUND_SUFFIX;
			v1 = v1.concat(v2);
			v0.call(v1);
		}

		// The compiled pattern is kept only in the Java local v0 and is used once below for match;
		// it is never stored as a global.
		v0 = env.get(RE);
		v0 = v0.get(COMPILE);
		v1 = env.get(GRAMMAR_KEY);
		v0 = v0.call(v1);

		// The open file is stored in the global input. If io.open fails it returns nil, and
		// indexing nil for read on the next step raises a Lua error.
		v1 = env.get(IO);
		v1 = v1.get(OPEN);
		v2 = env.get(OPTIONS);
		v2 = v2.get(INPUT_KEY);
		v3 = READ_MODE;
		v1 = v1.call(v2, v3);
		env.set(INPUT_FILE, v1);

		// Calling the looked-up method with the file as its first argument mirrors
		// input:read("*a"), which reads the whole file as one string.
		v1 = env.get(INPUT_FILE);
		v2 = v1;
		v1 = v1.get(READ);
		v3 = READ_ALL_FORMAT;
		v1 = v1.call(v2, v3);
		env.set(CONTENTS, v1);

		// The file is closed right after reading, since from here on only the string in contents
		// is used.
		v1 = env.get(INPUT_FILE);
		v2 = v1;
		v1 = v1.get(CLOSE);
		v1.call(v2);

		// normalize line endings before matching against the grammar
		v1 = env.get(CONTENTS);
		// gsub returns the new string and a count; call keeps only the first result, so contents
		// stays a string. "\r\n" has no magic characters, so it matches literally and, for
		// example, "a\r\nb" becomes "a\nb".
		v2 = v1;
		v1 = v1.get(GSUB);
		v3 = CRLF;
		v4 = LF;
		v1 = v1.call(v2, v3, v4);
		env.set(CONTENTS, v1);

		// scan_file receives the input file name, and its result is kept in v1 only to be passed
		// to check_table as the second argument.
		v1 = env.get(SCAN_FILE);
		v2 = env.get(OPTIONS);
		v2 = v2.get(INPUT_KEY);
		v1 = v1.call(v2);
		v3 = v0;
		// Same as pattern:match(contents). It yields nil when the text does not fit the grammar,
		// or otherwise the table of function tables described at the grammar.
		v2 = v0.get(MATCH);
		v4 = env.get(CONTENTS);
		v2 = v2.call(v3, v4);
		// check_table decides whether the match can be assembled. On a falsy result GENOUT is
		// switched off, so parse_all is skipped and no output file is opened or created.
		v3 = env.get(CHECK_TABLE);
		v4 = v2;
		v5 = v1;
		v3 = v3.call(v4, v5);
		if (!v3.toboolean()) {
			v3 = env.get(OPTIONS);
			v3.set(GENOUT_KEY, LuaValue.FALSE);
		} else {
			// parse_all reads the match result and fills the global parsed table in place; its
			// return value is ignored.
			v3 = env.get(PARSE_ALL);
			v4 = v2;
			v5 = env.get(PARSED);
			v3.call(v4, v5);
		}

		v3 = env.get(OPTIONS);
		v3 = v3.get(GENOUT_KEY);
		// GENOUT gates the whole write step, so an input that fails the check produces no output
		// file at all.
		if (v3.toboolean()) {
			// "wb" opens the file in binary mode, so the bytes written are not altered by any
			// text-mode line-ending translation.
			v3 = env.get(IO);
			v3 = v3.get(OPEN);
			v4 = env.get(OPTIONS);
			v4 = v4.get(OUTPUT_KEY);
			v5 = WRITE_BINARY_MODE;
			v3 = v3.call(v4, v5);
			env.set(OUTPUT_FILE, v3);

			// write_bin takes the open output file and the parsed table, so it depends on
			// parse_all having filled parsed earlier in this same run.
			v3 = env.get(WRITE_BIN);
			v4 = env.get(OUTPUT_FILE);
			v5 = env.get(PARSED);
			v3.call(v4, v5);

			// Closing the file flushes any buffered bytes; without this the output file could be
			// left incomplete.
			v3 = env.get(OUTPUT_FILE);
			v4 = v3;
			v3 = v3.get(CLOSE);
			v3.call(v4);
		}
		// The chunk returns no values to main, which ignores the result in any case.
		return LuaValue.NONE;
	}

}
