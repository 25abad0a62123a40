/*
 * Returns string.find(name, ":") as a tail call. The result is the start and end of the first
 * colon, or nil when there is none.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class FindColon extends VarArgFunction {
    static final LuaValue STRING = LuaString.valueOf("string");
    static final LuaValue FIND = LuaString.valueOf("find");
    static final LuaValue COLON = LuaString.valueOf(":");

    public final Varargs onInvoke(Varargs args) {
        LuaValue name = args.arg(1);
        return LuaValue.tailcallOf(env.get(STRING).get(FIND), LuaValue.varargsOf(name,COLON));
    }
}
