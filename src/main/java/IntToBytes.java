/*
 * Splits a number, rounded down, into config.INT digits in the base that max_int returns, stored
 * from index 1 with the least significant first. With base 256 and INT 4, 258 gives {2, 1, 0, 0}.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class IntToBytes extends OneArgFunction {
    static final LuaValue MATH = LuaString.valueOf("math");
    static final LuaValue FLOOR = LuaString.valueOf("floor");
    static final LuaValue ZERO = LuaValue.valueOf(0);
    static final LuaValue ONE = LuaValue.valueOf(1);
    static final LuaValue CONFIG = LuaString.valueOf("config");
    static final LuaValue INT = LuaString.valueOf("INT");
    static final LuaValue MAX_INT = LuaString.valueOf("max_int");

    public final LuaValue call(LuaValue value) {
        LuaValue table = LuaValue.tableOf(0, 0);

        value = env.get(MATH).get(FLOOR).call(value);
        // A negative value yields an empty table, and any digits past the INT-th are dropped.
        if (ZERO.lteq_b(value)) {
            LuaValue limit = env.get(CONFIG).get(INT);
            for (LuaValue i = ONE.sub(ONE); (i = i.add(ONE)).testfor_b(limit, ONE); ) {
                table.set(i, value.mod(env.get(MAX_INT).call()));
                value = env.get(MATH).get(FLOOR).call(value.div(env.get(MAX_INT).call()));
            }
        }

        return table;
    }
}
