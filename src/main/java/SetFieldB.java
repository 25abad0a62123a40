/*
 * Writes b to field B of ast.instruction[instruction]. The instruction table must already be
 * present, or the lookup raises a Lua error.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class SetFieldB extends ThreeArgFunction {
    static final LuaValue INSTRUCTION = LuaString.valueOf("instruction");
    static final LuaValue B = LuaString.valueOf("B");
    public final LuaValue call (LuaValue b, LuaValue ast, LuaValue instruction)   {
        ast.get(INSTRUCTION).get(instruction).set(B,b);
        return NONE;
    }
}
