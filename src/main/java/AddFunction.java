/*
 * Registers a function value in ast under a 1-based index, keeping func[value] = index and
 * function[index] = value in step with number_of_functions. A repeated value keeps its first
 * index.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class AddFunction extends TwoArgFunction {
    static final LuaValue NUMBER_OF_FUNCTIONS = LuaString.valueOf("number_of_functions");
    static final LuaValue ZERO = LuaValue.valueOf(0);
    static final LuaValue FUNC = LuaString.valueOf("func");
    static final LuaValue FUNCTION = LuaString.valueOf("function");
    static final LuaValue ONE = LuaValue.valueOf(1);

    public final LuaValue call(LuaValue value, LuaValue ast) {
        // Zero counts as true in Lua, so the setup happens only while the counter is missing.
        if(!ast.get(NUMBER_OF_FUNCTIONS).toboolean()) {
            ast.set(NUMBER_OF_FUNCTIONS,ZERO);
            ast.set(FUNC,LuaValue.tableOf());
            ast.set(FUNCTION,LuaValue.tableOf());
        }
        if(!ast.get(FUNC).get(value).toboolean()) {
            LuaValue i = ast.get(NUMBER_OF_FUNCTIONS).add(ONE);
            ast.set(NUMBER_OF_FUNCTIONS,i);
            ast.get(FUNC).set(value,i);
            ast.get(FUNCTION).set(i,value);
        }
        return NONE;
    }
}
