/*
 * Writes a source name by handing it unchanged, along with the file, to write_str.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteSourceName extends TwoArgFunction {
    static final LuaValue WRITE_STR = LuaString.valueOf("write_str");

    @Override
    public final LuaValue call(LuaValue file, LuaValue value) {
        env.get(WRITE_STR).call(file, value);
        return LuaValue.NONE;
    }
}
