/*
 * Puts c into field C of the existing entry ast.instruction[instruction]. A nil entry raises a Lua
 * error instead of being created.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class SetFieldC extends ThreeArgFunction {
    static final LuaValue INSTRUCTION = LuaString.valueOf("instruction");
    static final LuaValue C = LuaString.valueOf("C");
    public final LuaValue call (LuaValue c, LuaValue ast, LuaValue instruction)   {
        ast.get(INSTRUCTION).get(instruction).set(C,c);
        return NONE;
    }
}
