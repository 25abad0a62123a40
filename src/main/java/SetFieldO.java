/*
 * Assigns o to field O of ast.instruction[instruction]. The entry has to exist beforehand, since
 * indexing nil raises a Lua error.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class SetFieldO extends ThreeArgFunction {
    static final LuaValue INSTRUCTION = LuaString.valueOf("instruction");
    static final LuaValue O = LuaString.valueOf("O");
    public final LuaValue call (LuaValue o, LuaValue ast, LuaValue instruction)   {
        ast.get(INSTRUCTION).get(instruction).set(O,o);
        return NONE;
    }
}
