/*
 * Writes a number as LUA_NUMBER bytes. The value goes through tonumber and convert_number, whose
 * result is indexed from 1 as a byte sequence, and each byte goes to write_byte. config.ENDIANNESS
 * picks the order.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteNumber extends TwoArgFunction {
    final static LuaValue convertNumber      = LuaString.valueOf("convert_number");
    final static LuaValue toNumber           = LuaString.valueOf("tonumber");
    final static LuaValue CONFIG             = LuaString.valueOf("config");
    final static LuaValue ENDIANNESS         = LuaString.valueOf("ENDIANNESS");
    final static LuaValue ONE                = LuaValue.valueOf(1);
    final static LuaValue LUA_NUMBER         = LuaString.valueOf("LUA_NUMBER");
    final static LuaValue writeByte          = LuaString.valueOf("write_byte");
    final static LuaValue MINUS_ONE          = LuaValue.valueOf(-1);

    @Override
    public final LuaValue call(LuaValue file, LuaValue number) {
        // Every result of tonumber is passed on to convert_number, but only its first return value
        // is kept.
        LuaValue lua_number = env.get(convertNumber).invoke(env.get(toNumber).invoke(number)).arg1();
        LuaValue endianness = env.get(CONFIG);
        endianness = endianness.get(ENDIANNESS);

        // An ENDIANNESS equal to 1 writes byte 1 first. Any other value, including nil, writes
        // from the last byte down.
        if (endianness.eq_b(ONE)) {
            // bytes from 1 up to LUA_NUMBER
            LuaValue i = ONE;
            LuaValue limit = env.get(CONFIG);
            limit = limit.get(LUA_NUMBER);
            LuaValue step = ONE;
            i = i.sub(step);

            while ((i = i.add(step)).testfor_b(limit, step)) {
                env.get(writeByte).call(file, lua_number.get(i));
            }
        } else {
            // bytes from LUA_NUMBER down to 1
            LuaValue i = env.get(CONFIG);
            i = i.get(LUA_NUMBER);
            LuaValue limit = ONE;
            LuaValue step = MINUS_ONE;
            // Subtracting a step of -1 starts i at LUA_NUMBER+1, so the first increment lands on
            // LUA_NUMBER. With LUA_NUMBER 8 the indices run 8, 7, down to 1, because a negative
            // step tests i >= limit.
            i = i.sub(step);

            while ((i = i.add(step)).testfor_b(limit, step)) {
                env.get(writeByte).call(file, lua_number.get(i));
            }
        }


        return NONE;
    }
}
