/*
 * Writes one character, given by its numeric code, through the file's write method, passing the
 * file first as a colon call would.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteChar extends TwoArgFunction {
    static final LuaValue ZERO = LuaValue.valueOf(0);
    static final LuaValue WRITE = LuaString.valueOf("write");
    static final LuaValue STRING = LuaString.valueOf("string");
    static final LuaValue FORMAT = LuaString.valueOf("format");
    static final LuaValue CHAR_FORMAT = LuaString.valueOf("%c");
    static final LuaValue NUL = LuaString.valueOf("\0");

    @Override
    public final LuaValue call(LuaValue file, LuaValue value) {
        // Zero is written as a literal NUL string instead of going through string.format with %c.
        if (value.eq_b(ZERO)) {
            file.get(WRITE).call(file, NUL);
        } else {
            LuaValue write = file.get(WRITE);
            Varargs char_str = env.get(STRING).get(FORMAT).invoke(CHAR_FORMAT, value);
            // The file goes first, followed by every result of string.format.
            write.invoke(LuaValue.varargsOf(new LuaValue[]{file}, char_str));
        }

        return LuaValue.NONE;
    }
}
