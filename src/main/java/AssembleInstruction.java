/*
 * Encodes one instruction of a function and writes it to a file. The entry at index current of
 * function.instruction names its operation in field O. The opcode table gives the numeric code,
 * and get_op_mode picks which of gen_iABC, gen_iABx or gen_iAsBx turns the operands into a table
 * of bytes. That table is then passed one entry at a time to write_byte, config.INSTRUCTION
 * entries in all, with config.ENDIANNESS choosing the order.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.ThreeArgFunction;

public class AssembleInstruction extends ThreeArgFunction {
    static final LuaValue INSTRUCTION = LuaString.valueOf("instruction");
    static final LuaValue OPCODE = LuaString.valueOf("opcode");
    static final LuaValue O = LuaString.valueOf("O");
    static final LuaValue GET_OP_MODE = LuaString.valueOf("get_op_mode");
    static final LuaValue OPMODE = LuaString.valueOf("opmode");
    static final LuaValue IABC = LuaString.valueOf("iABC");
    static final LuaValue GEN_IABC = LuaString.valueOf("gen_iABC");
    static final LuaValue A = LuaString.valueOf("A");
    static final LuaValue B = LuaString.valueOf("B");
    static final LuaValue C = LuaString.valueOf("C");
    static final LuaValue IABX = LuaString.valueOf("iABx");
    static final LuaValue GEN_IABX = LuaString.valueOf("gen_iABx");
    static final LuaValue BX = LuaString.valueOf("Bx");
    static final LuaValue ONE = LuaValue.valueOf(1);
    static final LuaValue IASBX = LuaString.valueOf("iAsBx");
    static final LuaValue TONUMBER = LuaString.valueOf("tonumber");
    static final LuaValue PARSE_CONST_TYPE = LuaString.valueOf("parse_const_type");
    static final LuaValue SBX = LuaString.valueOf("sBx");
    static final LuaValue TYPES = LuaString.valueOf("types");
    static final LuaValue LUA_TSTRING = LuaString.valueOf("LUA_TSTRING");
    static final LuaValue COLON = LuaString.valueOf(":");
    static final LuaValue LABEL = LuaString.valueOf("label");
    static final LuaValue PRINT_ERROR = LuaString.valueOf("print_error");
    static final LuaValue LABEL_PREFIX = LuaString.valueOf("label ");
    static final LuaValue NOT_DEFINED_AT = LuaString.valueOf(" not defined at ");
    static final LuaValue ID = LuaString.valueOf("id");
    static final LuaValue GEN_IASBX = LuaString.valueOf("gen_iAsBx");
    static final LuaValue CONFIG = LuaString.valueOf("config");
    static final LuaValue ENDIANNESS = LuaString.valueOf("ENDIANNESS");
    static final LuaValue INSTRUCTION_CFG = LuaString.valueOf("INSTRUCTION");
    static final LuaValue WRITE_BYTE = LuaString.valueOf("write_byte");
    static final LuaValue MINUS_ONE = LuaValue.valueOf(-1);

    @Override
    public final LuaValue call(LuaValue file, LuaValue function, LuaValue current) {
        LuaValue instruction = function.get(INSTRUCTION).get(current);
        LuaValue op_code = env.get(OPCODE).get(instruction.get(O));
        LuaValue op_mode = env.get(GET_OP_MODE).call(instruction.get(O));

        // Stays an empty table if the mode matches none of the three branches.
        LuaValue gen_instruction = LuaValue.tableOf(0, 0);
        if (op_mode.eq_b(env.get(OPMODE).get(IABC))) {
            gen_instruction = env.get(GEN_IABC).invoke(LuaValue.varargsOf(new LuaValue[]{op_code, instruction.get(A), instruction.get(B), instruction.get(C)})).arg1();
        } else if (op_mode.eq_b(env.get(OPMODE).get(IABX))) {
            // Bx is passed one lower than it is written, so a Bx of 1 is encoded as 0.
            gen_instruction = env.get(GEN_IABX).call(op_code, instruction.get(A), instruction.get(BX).sub(ONE));
        } else if (op_mode.eq_b(env.get(OPMODE).get(IASBX))) {
            LuaValue sbx = LuaValue.NIL;

            LuaValue tonumber = env.get(TONUMBER);
            LuaValue parse_const_type = env.get(PARSE_CONST_TYPE);
            LuaValue sb = instruction.get(SBX);
            Varargs result = parse_const_type.invoke(sb);
            // All results of parse_const_type go to tonumber, and its first result is compared
            // with types.LUA_TSTRING to tell a label name from a number.
            LuaValue result1 = tonumber.invoke(result.subargs(1)).arg1();

            if (result1.eq_b(env.get(TYPES).get(LUA_TSTRING))) {
                // The label table is keyed by the name followed by a colon, so an sBx of loop is
                // looked up as loop:.
                LuaValue key = instruction.get(SBX).concat(COLON);
                // function.label exists only once a label is defined in this function.
                LuaValue label = function.get(LABEL).toboolean() ? function.get(LABEL).get(key) : LuaValue.NIL;
                if (label.toboolean()) {
                    // The offset is counted from the instruction after this one: a label at 10
                    // seen from current 4 gives 10 - 4 - 1 = 5.
                    sbx = function.get(LABEL).get(key).sub(current).sub(ONE);
                } else {
                    // An undefined label still produces an instruction, with offset 1, once the
                    // error has been reported.
                    sbx = ONE;
                    env.get(PRINT_ERROR).call(LABEL_PREFIX.concat(key.concat(NOT_DEFINED_AT.concat(function.get(ID).buffer()))).value());
                }
            } else {
                // A numeric sBx is read as an absolute instruction index and turned into the same
                // relative offset: 7 seen from current 3 gives 3.
                sbx = instruction.get(SBX).sub(current).sub(ONE);
            }

            gen_instruction = env.get(GEN_IASBX).call(op_code, instruction.get(A), sbx);
        }

        LuaValue endianness = env.get(CONFIG).get(ENDIANNESS);
        // ENDIANNESS 1 writes entry 1 first; with INSTRUCTION 4 the order is 1, 2, 3, 4.
        if (endianness.eq_b(ONE)) {
            LuaValue limit = env.get(CONFIG).get(INSTRUCTION_CFG);
            LuaValue i = ONE.sub(ONE);
            // testfor_b with step 1 holds while i <= limit, so i runs from 1 to INSTRUCTION.
            while ((i = i.add(ONE)).testfor_b(limit, ONE)) {
                env.get(WRITE_BYTE).call(file, gen_instruction.get(i));
            }
        } else {
            // Starts one past INSTRUCTION because the step is added before each test; with
            // INSTRUCTION 4 the entries go out as 4, 3, 2, 1.
            LuaValue i = env.get(CONFIG).get(INSTRUCTION_CFG).sub(MINUS_ONE);
            while ((i = i.add(MINUS_ONE)).testfor_b(ONE, MINUS_ONE)) {
                env.get(WRITE_BYTE).call(file, gen_instruction.get(i));
            }
        }

        return LuaValue.NONE;
    }
}
