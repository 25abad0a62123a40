import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Packs four fields into config.INSTRUCTION bytes, least significant byte first.
 */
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
        LuaValue a = args.arg(1);
        LuaValue b = args.arg(2);
        LuaValue count = args.arg(3);
        LuaValue n = args.arg(4);

        // fields are packed in this order, with bit widths taken from config.iABC
        LuaValue bytes = LuaValue.tableOf(4, 0);
        bytes.rawset(1, a);
        bytes.rawset(2, b);
        bytes.rawset(3, n);
        bytes.rawset(4, count);

        LuaValue table = LuaValue.tableOf(0, 0);

        LuaValue acc = ZERO;
        LuaValue bit_count = ZERO;
        LuaValue i = ZERO;
        LuaValue index = ONE;

        // The config.iABC widths must total at least 8 * INSTRUCTION bits, or index passes 4 and a
        // nil field is read.
        while (i.lt_b(env.get(CONFIG).get(INSTRUCTION))) {
            while (bit_count.lt_b(EIGHT)) {
                // Each field is shifted left past the bits still pending. With widths 6 and 8, a=5
                // and b=3 give 5 + 3*64 = 197.
                acc = bytes.get(index).mul(env.get(MATH).get(LDEXP).call(ONE, bit_count)).add(acc);
                bit_count = bit_count.add(env.get(CONFIG).get(IABC).get(index));
                index = index.add(ONE);
            }
            // Emits whole bytes only; fewer than 8 leftover bits stay in acc for the next field.
            while (EIGHT.lteq_b(bit_count)) {
                table.set(i.add(ONE), acc.mod(BYTE_BASE));
                acc = env.get(MATH).get(FLOOR).call(acc.div(BYTE_BASE));
                bit_count = bit_count.sub(EIGHT);
                i = i.add(ONE);
            }
        }

        return table;
    }
}
