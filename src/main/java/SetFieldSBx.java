/*
 * Saves sBx in field sBx of ast.instruction[instruction]. A missing instruction entry is not
 * created; the lookup raises a Lua error.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class SetFieldSBx extends ThreeArgFunction {
    static final LuaValue INSTRUCTION = LuaString.valueOf("instruction");
    static final LuaValue SBX = LuaString.valueOf("sBx");
    public final LuaValue call (LuaValue sBx, LuaValue ast, LuaValue instruction)   {
        ast.get(INSTRUCTION).get(instruction).set(SBX,sBx);
        return NONE;
    }
}
