/*
 * Writes one constant value. Its type tag, read from c_type through tonumber, is written as a
 * byte, then a payload is chosen by comparing the tag with entries of the environment's types
 * table. Booleans add one byte, numbers go to write_number and strings to write_str. Nil and any
 * unmatched tag write only the tag byte.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteValue extends TwoArgFunction {
    final static LuaValue toNumber              = LuaString.valueOf("tonumber");
    final static LuaValue c_type                = LuaString.valueOf("c_type");
    final static LuaValue writeByte             = LuaString.valueOf("write_byte");
    final static LuaValue TYPES                 = LuaString.valueOf("types");
    final static LuaValue LUA_TNIL              = LuaString.valueOf("LUA_TNIL");
    final static LuaValue LUA_TBOOLEAN          = LuaString.valueOf("LUA_TBOOLEAN");
    final static LuaValue value                 = LuaString.valueOf("value");
    final static LuaValue trueStringUpper       = LuaString.valueOf("TRUE");
    final static LuaValue trueStringLower       = LuaString.valueOf("true");
    final static LuaValue ONE                   = LuaValue.valueOf(1);
    final static LuaValue ZERO                  = LuaValue.valueOf(0);
    final static LuaValue LUA_TNUMBER           = LuaString.valueOf("LUA_TNUMBER");
    final static LuaValue writeNumber           = LuaString.valueOf("write_number");
    final static LuaValue LUA_TSTRING           = LuaString.valueOf("LUA_TSTRING");
    final static LuaValue writeStr              = LuaString.valueOf("write_str");


    @Override
    public final LuaValue call(LuaValue file, LuaValue valueTable) {
        // eq_b does not equate a string with a number, so tonumber is what lets a tag stored as
        // numeric text match the entries in types. A non-numeric tag becomes nil.
        final LuaValue t = env.get(toNumber).call(valueTable.get(c_type));
        env.get(writeByte).call(file, t);

        if (!t.eq_b(env.get(TYPES).get(LUA_TNIL))) {    // nil carries no value
            if (t.eq_b(env.get(TYPES).get(LUA_TBOOLEAN))) {   // boolean
                // Only the exact strings "TRUE" and "true" give 1. Any other value, such as "True"
                // or a Lua boolean true, gives 0.
                if (valueTable.get(value).eq_b(trueStringUpper) || valueTable.get(value).eq_b(trueStringLower)) {
                    env.get(writeByte).call(file, ONE);
                } else {
                    env.get(writeByte).call(file, ZERO);
                }
            } else if (t.eq_b(env.get(TYPES).get(LUA_TNUMBER))) { // number
                // The value is passed as stored, because write_number applies tonumber itself
                // before converting.
                env.get(writeNumber).call(file, valueTable.get(value));
            } else if (t.eq_b(env.get(TYPES).get(LUA_TSTRING))) { // string
                env.get(writeStr).call(file, valueTable.get(value));
            }
        }

        return NONE;
    }
}
