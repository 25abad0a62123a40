/*
 * Converts one instruction, a table of tokens, into operands of the function table by calling
 * helper functions looked up in env, each given func and the instruction's index. A label check
 * picks where the operator and operand tokens sit, and the operator is uppercased. The operator's
 * name then selects which slots are read and whether each becomes a register number, a constant,
 * upvalue or function index, a boolean, a raw token or 0. Unknown operator names switch off output
 * generation and report an error.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class ParseInstruction extends ThreeArgFunction {
	final static LuaValue EMPTY = LuaString.valueOf("");
	/**
	 * Token positions of the A, B and C operands when the instruction has no label; position 1
	 * then holds the operator.
	 */
	final static LuaValue A_SLOT = LuaValue.valueOf(2);
	final static LuaValue B_SLOT = LuaValue.valueOf(3);
	final static LuaValue C_SLOT = LuaValue.valueOf(4);
	/**
	 * check_label is applied to the first token; any non-nil result means that token is a label,
	 * which set_label binds to this instruction's index.
	 */
	final static LuaValue CHECK_LABEL = LuaString.valueOf("check_label");
	final static LuaValue ONE = LuaValue.valueOf(1);
	final static LuaValue SET_LABEL = LuaString.valueOf("set_label");
	/**
	 * C position when a label occupies position 1, pushing the operator to 2 and A and B to 3 and
	 * 4.
	 */
	final static LuaValue C_SLOT_AFTER_LABEL = LuaValue.valueOf(5);
	final static LuaValue UPPER = LuaString.valueOf("upper");
	final static LuaValue SET_OP = LuaString.valueOf("set_op");
	final static LuaValue JMP = LuaString.valueOf("JMP");
	final static LuaValue SET_REG = LuaString.valueOf("set_reg");
	final static LuaValue PARSE_REG = LuaString.valueOf("parse_reg");
	final static LuaValue SET_ARG_A = LuaString.valueOf("set_arg_a");
	final static LuaValue MOVE = LuaString.valueOf("MOVE");
	final static LuaValue LOADNIL = LuaString.valueOf("LOADNIL");
	final static LuaValue UNM = LuaString.valueOf("UNM");
	final static LuaValue NOT = LuaString.valueOf("NOT");
	final static LuaValue LEN = LuaString.valueOf("LEN");
	final static LuaValue SET_ARG_B = LuaString.valueOf("set_arg_b");
	final static LuaValue SET_ARG_C = LuaString.valueOf("set_arg_c");
	final static LuaValue ZERO = LuaValue.valueOf(0);
	final static LuaValue LOADK = LuaString.valueOf("LOADK");
	final static LuaValue SET_CONST = LuaString.valueOf("set_const");
	final static LuaValue SET_ARG_BX = LuaString.valueOf("set_arg_bx");
	/**
	 * Maps each constant token to its position in the function's constant list once set_const has
	 * registered it; LOADK, GETGLOBAL and SETGLOBAL write that position unchanged as Bx.
	 */
	final static LuaValue CONST = LuaString.valueOf("const");
	final static LuaValue LOADBOOL = LuaString.valueOf("LOADBOOL");
	/**
	 * parse_bool turns a token into the flag used as LOADBOOL's B and as C of TEST and TESTSET.
	 */
	final static LuaValue PARSE_BOOL = LuaString.valueOf("parse_bool");
	final static LuaValue GETUPVAL = LuaString.valueOf("GETUPVAL");
	final static LuaValue SETUPVAL = LuaString.valueOf("SETUPVAL");
	final static LuaValue SET_UPVAL = LuaString.valueOf("set_upval");
	/**
	 * Maps each upvalue token to a 1-based position; GETUPVAL and SETUPVAL subtract one, so the
	 * upvalue at position 3 is written as B = 2.
	 */
	final static LuaValue UPVAL = LuaString.valueOf("upval");
	final static LuaValue GETGLOBAL = LuaString.valueOf("GETGLOBAL");
	final static LuaValue SETGLOBAL = LuaString.valueOf("SETGLOBAL");
	final static LuaValue GETTABLE = LuaString.valueOf("GETTABLE");
	final static LuaValue SETTABLE = LuaString.valueOf("SETTABLE");
	final static LuaValue SELF = LuaString.valueOf("SELF");
	final static LuaValue ADD = LuaString.valueOf("ADD");
	final static LuaValue SUB = LuaString.valueOf("SUB");
	final static LuaValue MUL = LuaString.valueOf("MUL");
	final static LuaValue DIV = LuaString.valueOf("DIV");
	final static LuaValue MOD = LuaString.valueOf("MOD");
	final static LuaValue POW = LuaString.valueOf("POW");
	final static LuaValue EQ = LuaString.valueOf("EQ");
	final static LuaValue LT = LuaString.valueOf("LT");
	final static LuaValue LE = LuaString.valueOf("LE");
	/**
	 * For the table, arithmetic and comparison operators, an operand that parse_reg rejects (nil
	 * or false) is treated as a constant and encoded as max_int() + (constant position - 1), so
	 * the first constant encodes as max_int() itself and the third as max_int() + 2.
	 */
	final static LuaValue MAX_INT = LuaString.valueOf("max_int");
	final static LuaValue NEWTABLE = LuaString.valueOf("NEWTABLE");
	final static LuaValue CALL = LuaString.valueOf("CALL");
	final static LuaValue TAILCALL = LuaString.valueOf("TAILCALL");
	final static LuaValue SETLIST = LuaString.valueOf("SETLIST");
	final static LuaValue CONCAT = LuaString.valueOf("CONCAT");
	/**
	 * Signed Bx setter: JMP reads its offset from the A slot because it has no A register, while
	 * FORLOOP and FORPREP read it from the B slot.
	 */
	final static LuaValue SET_ARG_SBX = LuaString.valueOf("set_arg_sbx");
	final static LuaValue FORLOOP = LuaString.valueOf("FORLOOP");
	final static LuaValue FORPREP = LuaString.valueOf("FORPREP");
	final static LuaValue TEST = LuaString.valueOf("TEST");
	final static LuaValue TESTSET = LuaString.valueOf("TESTSET");
	final static LuaValue RETURN = LuaString.valueOf("RETURN");
	final static LuaValue TFORLOOP = LuaString.valueOf("TFORLOOP");
	final static LuaValue CLOSE = LuaString.valueOf("CLOSE");
	final static LuaValue CLOSURE = LuaString.valueOf("CLOSURE");
	final static LuaValue SET_FUNC = LuaString.valueOf("set_func");
	/**
	 * Maps a nested function token to its index once set_func registers it; CLOSURE writes that
	 * index as Bx.
	 */
	final static LuaValue FUNC = LuaString.valueOf("func");
	/**
	 * An env table keyed by function token; CLOSURE records its C token, converted by tonumber, as
	 * that function's parameter count, and VARARG resets the entry for the current function's id
	 * to 0.
	 */
	final static LuaValue NUM_PAR = LuaString.valueOf("num_par");
	final static LuaValue TONUMBER = LuaString.valueOf("tonumber");
	final static LuaValue VARARG = LuaString.valueOf("VARARG");
	final static LuaValue IS_VARARG = LuaString.valueOf("is_vararg");
	/**
	 * Same value SetIsVararg gives the main function, so any function containing VARARG is flagged
	 * like main.
	 */
	final static LuaValue VARARG_ISVARARG = LuaValue.valueOf(2);
	final static LuaValue ID = LuaString.valueOf("id");
	final static LuaValue OPTIONS = LuaString.valueOf("options");
	final static LuaValue GENOUT = LuaString.valueOf("GENOUT");
	final static LuaValue PRINT_ERROR = LuaString.valueOf("print_error");
	final static LuaValue NOT_VALID_OPERATOR_SUFFIX = LuaString.valueOf(" : not a valid operator");

	/**
	 * Reads the instruction's tokens and writes operands into func at position index through the
	 * env setters, then returns no values; parse_reg, set_reg, set_const and the other helpers
	 * must already be defined in env.
	 */
	public final LuaValue call(LuaValue instruction, LuaValue func, LuaValue index) {
		// Placeholder only; both branches of the label check replace it.
		LuaValue op = EMPTY;
		// Slot defaults for an unlabelled instruction; the label branch shifts each one position
		// right.
		LuaValue a_slot = A_SLOT;
		LuaValue b_slot = B_SLOT;
		LuaValue c_slot = C_SLOT;
		// Check for a label
		if (!env.get(CHECK_LABEL).call(instruction.get(ONE)).eq_b(LuaValue.NIL)) {
			// Set the label
			env.get(SET_LABEL).call(instruction.get(ONE), func, index);
			// Get the operator
			op = instruction.get(A_SLOT);
			// Adjust Numbers
			a_slot = B_SLOT;
			// With a label, tokens {label, op, A, B, C} put A at 3, B at 4 and C at 5, against 2,
			// 3 and 4 for {op, A, B, C}.
			b_slot = C_SLOT;
			c_slot = C_SLOT_AFTER_LABEL;
		} else {
			// Get the operator
			op = instruction.get(ONE);
		}
		// upper is looked up on the operator string itself, so it resolves through the string
		// metatable, letting a mnemonic such as "move" match "MOVE" in every comparison below.
		op = op.get(UPPER).call(op);
		// Set the operator
		env.get(SET_OP).call(op, func, index);
		// a parameter
		if (!op.eq_b(JMP)) {
			// Register
			env.get(SET_REG).call(env.get(PARSE_REG).call(instruction.get(a_slot)), func, op);
			// Argument
			env.get(SET_ARG_A).call(env.get(PARSE_REG).call(instruction.get(a_slot)), func, index);
		}
		// b parameter
		if (op.eq_b(MOVE) || op.eq_b(LOADNIL) || op.eq_b(UNM) || op.eq_b(NOT) || op.eq_b(LEN)) {
			// Register
			env.get(SET_REG).call(env.get(PARSE_REG).call(instruction.get(b_slot)), func);
			// Argument
			env.get(SET_ARG_B).call(env.get(PARSE_REG).call(instruction.get(b_slot)), func, index);
			// Set c parameter
			env.get(SET_ARG_C).call(ZERO, func, index);
		} else if (op.eq_b(LOADK)) {
			// Constant
			env.get(SET_CONST).call(instruction.get(b_slot), func);
			// Argument
			env.get(SET_ARG_BX).call(func.get(CONST).get(instruction.get(b_slot)), func, index);
		} else if (op.eq_b(LOADBOOL)) {
			// Constant
			env.get(SET_CONST).call(instruction.get(b_slot), func);
			// Argument
			env.get(SET_ARG_B).call(env.get(PARSE_BOOL).call(instruction.get(b_slot)), func, index);
			// Set c parameter
			env.get(SET_ARG_C).call(instruction.get(c_slot), func, index);
		} else if (op.eq_b(GETUPVAL) || op.eq_b(SETUPVAL)) {
			// Upvalue
			env.get(SET_UPVAL).call(instruction.get(b_slot), func);
			// Argument
			env.get(SET_ARG_B).call(func.get(UPVAL).get(instruction.get(b_slot)).sub(ONE), func, index);
			// Set c parameter
			env.get(SET_ARG_C).call(ZERO, func, index);
		} else if (op.eq_b(GETGLOBAL) || op.eq_b(SETGLOBAL)) {
			// Constant
			env.get(SET_CONST).call(instruction.get(b_slot), func);
			// Argument
			env.get(SET_ARG_BX).call(func.get(CONST).get(instruction.get(b_slot)), func, index);
		} else if (op.eq_b(GETTABLE) || op.eq_b(SETTABLE) || op.eq_b(SELF) || op.eq_b(ADD) || op.eq_b(SUB)
				|| op.eq_b(MUL) || op.eq_b(DIV) || op.eq_b(MOD) || op.eq_b(POW) || op.eq_b(EQ) || op.eq_b(LT)
				|| op.eq_b(LE)) {
			// Check if b parameter
			if (env.get(PARSE_REG).call(instruction.get(b_slot)).toboolean()) {
				// Register
				env.get(SET_REG).call(env.get(PARSE_REG).call(instruction.get(b_slot)), func);
				// Argument
				env.get(SET_ARG_B).call(env.get(PARSE_REG).call(instruction.get(b_slot)), func, index);
			} else {
				// Constant
				env.get(SET_CONST).call(instruction.get(b_slot), func);
				// Argument
				env.get(SET_ARG_B).call(env.get(MAX_INT).call().add(func.get(CONST).get(instruction.get(b_slot)).sub(ONE)), func, index);
			}
			// Check if c parameter
			if (env.get(PARSE_REG).call(instruction.get(c_slot)).toboolean()) {
				// Register
				env.get(SET_REG).call(env.get(PARSE_REG).call(instruction.get(c_slot)), func);
				// Argument
				env.get(SET_ARG_C).call(env.get(PARSE_REG).call(instruction.get(c_slot)), func, index);
			} else {
				// Constant
				env.get(SET_CONST).call(instruction.get(c_slot), func);
				// Argument
				env.get(SET_ARG_C).call(env.get(MAX_INT).call().add(func.get(CONST).get(instruction.get(c_slot)).sub(ONE)), func, index);
			}
		} else if (op.eq_b(NEWTABLE) || op.eq_b(CALL) || op.eq_b(TAILCALL) || op.eq_b(SETLIST)) {
			// Set b and c Arguments
			env.get(SET_ARG_B).call(instruction.get(b_slot), func, index);
			// These four operators take B and C as raw tokens, with no parse_reg or constant
			// lookup, so they are passed through exactly as written.
			env.get(SET_ARG_C).call(instruction.get(c_slot), func, index);
		} else if (op.eq_b(CONCAT)) {
			// Register
			env.get(SET_REG).call(env.get(PARSE_REG).call(instruction.get(b_slot)), func);
			// Argument
			env.get(SET_ARG_B).call(env.get(PARSE_REG).call(instruction.get(b_slot)), func, index);
			// Register
			env.get(SET_REG).call(env.get(PARSE_REG).call(instruction.get(c_slot)), func);
			// Argument
			env.get(SET_ARG_C).call(env.get(PARSE_REG).call(instruction.get(c_slot)), func, index);
		} else if (op.eq_b(JMP)) {
			// Set a parameter
			env.get(SET_ARG_A).call(ZERO, func, index);
			// Argument
			env.get(SET_ARG_SBX).call(instruction.get(a_slot), func, index);
		} else if (op.eq_b(FORLOOP) || op.eq_b(FORPREP)) {
			// Set b parameter
			env.get(SET_ARG_SBX).call(instruction.get(b_slot), func, index);
		} else if (op.eq_b(TEST) || op.eq_b(TESTSET)) {
			// Register
			env.get(SET_REG).call(env.get(PARSE_REG).call(instruction.get(b_slot)), func);
			// Argument
			env.get(SET_ARG_B).call(env.get(PARSE_REG).call(instruction.get(b_slot)), func, index);
			// Set c parameter
			env.get(SET_ARG_C).call(env.get(PARSE_BOOL).call(instruction.get(c_slot)), func, index);
		} else if (op.eq_b(RETURN)) {
			// Set b Argument
			env.get(SET_ARG_B).call(instruction.get(b_slot), func, index);
			// Set c parameter
			env.get(SET_ARG_C).call(ZERO, func, index);
		} else if (op.eq_b(TFORLOOP)) {
			// Set b parameter
			env.get(SET_ARG_B).call(ZERO, func, index);
			// Argument
			env.get(SET_ARG_C).call(instruction.get(b_slot), func, index);
		} else if (op.eq_b(CLOSE)) {
			// Set b and c parameters
			env.get(SET_ARG_B).call(ZERO, func, index);
			// CLOSE uses only A, which was already set above, so B and C are zeroed.
			env.get(SET_ARG_C).call(ZERO, func, index);
		} else if (op.eq_b(CLOSURE)) {
			// Set function
			env.get(SET_FUNC).call(instruction.get(b_slot), func);
			// Argument
			env.get(SET_ARG_BX).call(func.get(FUNC).get(instruction.get(b_slot)), func, index);
			// Number of parameters
			env.get(NUM_PAR).set(instruction.get(b_slot), env.get(TONUMBER).call(instruction.get(c_slot)));
		} else if (op.eq_b(VARARG)) {
			// Set b
			env.get(SET_ARG_B).call(instruction.get(b_slot), func, index);
			// Set c to 0
			env.get(SET_ARG_C).call(ZERO, func, index);
			// Set varFlag: VARARG_ISVARARG, as SetIsVararg gives main
			func.set(IS_VARARG, VARARG_ISVARARG);
			// Reset parameters
			env.get(NUM_PAR).set(func.get(ID), ZERO);
		} else {
			// An operator not matched above turns off output generation through options.GENOUT
			// before the error is printed; this method itself still returns normally.
			env.get(OPTIONS).set(GENOUT, LuaValue.FALSE);
			// The message is the operator followed by the suffix, for example "FOO : not a valid
			// operator".
			env.get(PRINT_ERROR).call(op.concat(NOT_VALID_OPERATOR_SUFFIX));
		}
		// Every path returns no values; results are left only in func and env.
		return LuaValue.NONE;
	}
}
