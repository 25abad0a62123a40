/*
 * Sets field Bx of ast.instruction[instruction] to Bx. It does not create the entry, so a missing
 * instruction raises a Lua error.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class SetFieldBx extends ThreeArgFunction {
    static final LuaValue INSTRUCTION = LuaString.valueOf("instruction");
    static final LuaValue BX = LuaString.valueOf("Bx");
    public final LuaValue call (LuaValue Bx, LuaValue ast, LuaValue instruction)   {
        ast.get(INSTRUCTION).get(instruction).set(BX,Bx);
        return NONE;
    }
}
