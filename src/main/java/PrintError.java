/*
 * Writes the message through io.write as one line prefixed with ERROR: , built by string.format.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class PrintError extends OneArgFunction {
    static final LuaValue IO = LuaString.valueOf("io");
    static final LuaValue WRITE = LuaString.valueOf("write");
    static final LuaValue STRING = LuaString.valueOf("string");
    static final LuaValue FORMAT = LuaString.valueOf("format");
    static final LuaValue ERROR_FORMAT = LuaString.valueOf("ERROR: %s\n");

    @Override
    public final LuaValue call(LuaValue message) {
        // Every result of string.format is passed on to io.write.
        env.get(IO).get(WRITE).invoke(env.get(STRING).get(FORMAT).invoke(ERROR_FORMAT, message).subargs(1));

        return LuaValue.NONE;
    }
}
