/*
 * Writes an integer as config.INT bytes: gen_int turns the value into a byte table, and write_byte
 * writes its entries one at a time.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteInt extends TwoArgFunction {
    static final LuaValue GEN_INT = LuaString.valueOf("gen_int");
    static final LuaValue CONFIG = LuaString.valueOf("config");
    static final LuaValue ENDIANNESS = LuaString.valueOf("ENDIANNESS");
    static final LuaValue ONE = LuaValue.valueOf(1);
    static final LuaValue INT = LuaString.valueOf("INT");
    static final LuaValue WRITE_BYTE = LuaString.valueOf("write_byte");
    static final LuaValue MINUS_ONE = LuaValue.valueOf(-1);

    @Override
    public final LuaValue call(LuaValue file, LuaValue value) {
        LuaValue i;

        LuaValue bytes = env.get(GEN_INT).call(value);
        // ENDIANNESS 1 writes entries 1 to INT in order, and any other value writes them in
        // reverse. With INT 4 and entries {2, 1, 0, 0}, the file gets 2 1 0 0 or 0 0 1 2.
        if (env.get(CONFIG).get(ENDIANNESS).eq_b(ONE)) {
            LuaValue limit = env.get(CONFIG).get(INT);
            for (i = ONE.sub(ONE); (i = i.add(ONE)).testfor_b(limit, ONE); ) {
                env.get(WRITE_BYTE).call(file, bytes.get(i));
            }
        } else {
            // i starts at INT + 1 because the step is added before each test, so the first entry
            // written is INT.
            for (i = env.get(CONFIG).get(INT).sub(MINUS_ONE); (i = i.add(MINUS_ONE)).testfor_b(ONE, MINUS_ONE); ) {
                env.get(WRITE_BYTE).call(file, bytes.get(i));
            }
        }

        return LuaValue.NONE;
    }
}
