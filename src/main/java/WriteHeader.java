/*
 * Writes the chunk header: each byte of config.SIGNATURE, then eight single-byte settings from
 * config. These follow the Lua 5.1 header order: version, format and endianness, then the sizes of
 * int, size_t, instruction and number, and last the integral flag.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;

public class WriteHeader extends OneArgFunction {
    static final LuaValue ONE = LuaValue.valueOf(1);
    static final LuaValue STRING = LuaString.valueOf("string");
    static final LuaValue LEN = LuaString.valueOf("len");
    static final LuaValue CONFIG = LuaString.valueOf("config");
    static final LuaValue SIGNATURE = LuaString.valueOf("SIGNATURE");
    static final LuaValue WRITE_BYTE = LuaString.valueOf("write_byte");
    static final LuaValue BYTE = LuaString.valueOf("byte");
    static final LuaValue VERSION = LuaString.valueOf("VERSION");
    static final LuaValue FORMAT = LuaString.valueOf("FORMAT");
    static final LuaValue ENDIANNESS = LuaString.valueOf("ENDIANNESS");
    static final LuaValue INT = LuaString.valueOf("INT");
    static final LuaValue SIZE_T = LuaString.valueOf("SIZE_T");
    static final LuaValue INSTRUCTION = LuaString.valueOf("INSTRUCTION");
    static final LuaValue LUA_NUMBER = LuaString.valueOf("LUA_NUMBER");
    static final LuaValue INTEGRAL = LuaString.valueOf("INTEGRAL");

    @Override
    public final LuaValue call(LuaValue file) {
        LuaValue length = env.get(STRING).get(LEN).call(env.get(CONFIG).get(SIGNATURE));
        // i runs from 1 to the signature length, so an empty signature writes nothing here.
        for (LuaValue i = ONE.sub(ONE); (i = i.add(ONE)).testfor_b(length, ONE); ) {
            LuaValue writeByte = env.get(WRITE_BYTE);
            // string.byte gives the code of the i-th character, and all its results go to
            // write_byte after the file.
            Varargs signatureByte = env.get(STRING).get(BYTE).invoke(env.get(CONFIG).get(SIGNATURE), i);
            writeByte.invoke(LuaValue.varargsOf(new LuaValue[]{file}, signatureByte));
        }
        // The order of these eight writes fixes where each setting lands in the header.
        env.get(WRITE_BYTE).call(file, env.get(CONFIG).get(VERSION));
        env.get(WRITE_BYTE).call(file, env.get(CONFIG).get(FORMAT));
        env.get(WRITE_BYTE).call(file, env.get(CONFIG).get(ENDIANNESS));
        env.get(WRITE_BYTE).call(file, env.get(CONFIG).get(INT));
        env.get(WRITE_BYTE).call(file, env.get(CONFIG).get(SIZE_T));
        env.get(WRITE_BYTE).call(file, env.get(CONFIG).get(INSTRUCTION));
        env.get(WRITE_BYTE).call(file, env.get(CONFIG).get(LUA_NUMBER));
        env.get(WRITE_BYTE).call(file, env.get(CONFIG).get(INTEGRAL));

        return LuaValue.NONE;
    }
}
