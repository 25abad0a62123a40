/*
 * Stores a into the A field of ast.instruction[instruction]. That entry must already exist,
 * because indexing a nil value raises a Lua error.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class SetFieldA extends ThreeArgFunction {
    static final LuaValue INSTRUCTION = LuaString.valueOf("instruction");
    static final LuaValue A = LuaString.valueOf("A");

    public final LuaValue call (LuaValue a, LuaValue ast, LuaValue instruction)   {
        ast.get(INSTRUCTION).get(instruction).set(A,a);
        return NONE;
    }
}
