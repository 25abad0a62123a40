/*
 * Returns true only for a one-element sequence whose single string ends in ":".
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class EndsWithColon extends OneArgFunction {
    static final LuaValue ONE = LuaValue.valueOf(1);
    static final LuaValue STRING = LuaString.valueOf("string");
    static final LuaValue SUB = LuaString.valueOf("sub");
    static final LuaValue COLON = LuaString.valueOf(":");

    public final LuaValue call(LuaValue value) {
        // string.sub from the last position yields the final character. Example: {"loop:"} gives
        // sub("loop:", 5) = ":" and so TRUE.
        if(value.len().eq_b(ONE) && env.get(STRING).get(SUB).call(value.get(ONE),value.get(ONE).len()).eq_b(COLON)) {
            return TRUE;
        } else {
            return FALSE;
        }
    }
}
