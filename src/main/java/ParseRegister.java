/*
 * Matches a string with a grammar compiled by the environment's re module: r or R followed by
 * digits captures the digits, while "true" and "false" become "1" and "0".
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class ParseRegister extends OneArgFunction {
    final static LuaValue RE      = LuaString.valueOf("re");
    final static LuaValue COMPILE = LuaString.valueOf("compile");
    final static LuaValue PATTERN = LuaString.valueOf(" reg <- [rR] {%d+} / \"true\" -> \"1\" / \"false\" -> \"0\" ");
    final static LuaValue MATCH   = LuaString.valueOf("match");

    @Override
    public final LuaValue call(LuaValue str) {
        // The grammar is compiled again on every call, and match is called with the pattern as its
        // self argument.
        final LuaValue pattern = env.get(RE).get(COMPILE).call(PATTERN);
        return pattern.get(MATCH).call(pattern, str);
    }
}
