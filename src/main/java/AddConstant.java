/*
 * Interns a constant into ast's constant pool and returns nothing. The first call creates the
 * counter and two tables. Each new value then gets the next 1-based index, stored both as
 * const[value] = index and as constant[index] = {c_type, value}, so lookups work in both
 * directions. A value seen before keeps its first index.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class AddConstant extends TwoArgFunction {
    static final LuaValue NUMBER_OF_CONSTANTS = LuaString.valueOf("number_of_constants");
    static final LuaValue ZERO = LuaValue.valueOf(0);
    static final LuaValue CONST = LuaString.valueOf("const");
    static final LuaValue CONSTANT = LuaString.valueOf("constant");
    static final LuaValue PARSE_CONST_TYPE = LuaString.valueOf("parse_const_type");
    static final LuaValue ONE = LuaValue.valueOf(1);
    static final LuaValue C_TYPE = LuaString.valueOf("c_type");
    static final LuaValue VALUE = LuaString.valueOf("value");

    public final LuaValue call(LuaValue value, LuaValue ast) {
        // Lua treats 0 as true, so this setup runs only while number_of_constants is nil or false,
        // not after it has been set to zero.
        if(!ast.get(NUMBER_OF_CONSTANTS).toboolean()) {
            ast.set(NUMBER_OF_CONSTANTS,ZERO);
            ast.set(CONST,LuaValue.tableOf());
            ast.set(CONSTANT,LuaValue.tableOf());
        }
        // The type is computed before the duplicate check, so parse_const_type runs on every call,
        // repeats included.
        LuaValue c_type = env.get(PARSE_CONST_TYPE).call(value);
        if(!ast.get(CONST).get(value).toboolean()) {
            // Example: on an empty ast, "x" gets index 1 and "y" gets 2; a second "x" finds
            // const.x = 1 and is skipped.
            LuaValue i = ast.get(NUMBER_OF_CONSTANTS).add(ONE);
            ast.set(NUMBER_OF_CONSTANTS,i);
            ast.get(CONST).set(value,i);
            ast.get(CONSTANT).set(i,LuaValue.tableOf());
            ast.get(CONSTANT).get(i).set(C_TYPE,c_type);
            ast.get(CONSTANT).get(i).set(VALUE,value);
        }
        return NONE;
    }
}
