/*
 * Packs an opcode and three operands into a table of config.INSTRUCTION bytes. The fields are laid
 * end to end from the lowest bit, each with the width at the same position in config.iABC. A byte
 * is cut off the bottom of an accumulator whenever eight bits are pending, so byte 1 holds the
 * lowest bits.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GenIABC extends VarArgFunction {
    static final LuaValue ZERO = LuaValue.valueOf(0);
    static final LuaValue ONE = LuaValue.valueOf(1);
    static final LuaValue CONFIG = LuaString.valueOf("config");
    static final LuaValue INSTRUCTION = LuaString.valueOf("INSTRUCTION");
    static final LuaValue EIGHT = LuaValue.valueOf(8);
    static final LuaValue MATH = LuaString.valueOf("math");
    static final LuaValue LDEXP = LuaString.valueOf("ldexp");
    static final LuaValue IABC = LuaString.valueOf("iABC");
    static final LuaValue BYTE_BASE = LuaValue.valueOf(256);
    static final LuaValue FLOOR = LuaString.valueOf("floor");

    @Override
    public final Varargs onInvoke(Varargs args) {
        LuaValue op = args.arg(1);
        LuaValue a = args.arg(2);
        LuaValue b = args.arg(3);
        LuaValue c = args.arg(4);

        // fields are packed in this order, with bit widths taken from config.iABC
        LuaValue fields = LuaValue.tableOf(4, 0);
        fields.rawset(1, op);
        fields.rawset(2, a);
        fields.rawset(3, c);
        fields.rawset(4, b);

        LuaValue bytes = LuaValue.tableOf(0, 0);

        LuaValue acc = ZERO;
        LuaValue bit_count = ZERO;
        LuaValue i = ZERO;
        LuaValue index = ONE;

        // Each pass gathers at least eight pending bits, then emits whole bytes, and leftover bits
        // stay in acc. The four widths must add up to at least 8 × INSTRUCTION bits, or index runs
        // past the fourth field.
        while (i.lt_b(env.get(CONFIG).get(INSTRUCTION))) {
            while (bit_count.lt_b(EIGHT)) {
                // Each field is shifted left past the bits still pending. With widths 6 and 8, op=5
                // and a=3 give 5 + 3*64 = 197.
                acc = fields.get(index).mul(env.get(MATH).get(LDEXP).call(ONE, bit_count)).add(acc);
                bit_count = bit_count.add(env.get(CONFIG).get(IABC).get(index));
                index = index.add(ONE);
            }
            while (EIGHT.lteq_b(bit_count)) {
                // i counts the bytes already emitted, so this one goes to slot i + 1. In the
                // example, 197 is stored and acc drops to 0 with 6 bits pending.
                bytes.set(i.add(ONE), acc.mod(BYTE_BASE));
                acc = env.get(MATH).get(FLOOR).call(acc.div(BYTE_BASE));
                bit_count = bit_count.sub(EIGHT);
                i = i.add(ONE);
            }
        }

        return bytes;
    }
}
