/*
 * Numbers upvalues the same way: upval maps a value to its index, upvalue maps the index back, and
 * number_of_upvalues holds the highest index given so far.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class AddUpvalue extends TwoArgFunction {
    static final LuaValue NUMBER_OF_UPVALUES = LuaString.valueOf("number_of_upvalues");
    static final LuaValue ZERO = LuaValue.valueOf(0);
    static final LuaValue UPVAL = LuaString.valueOf("upval");
    static final LuaValue UPVALUE = LuaString.valueOf("upvalue");
    static final LuaValue ONE = LuaValue.valueOf(1);

    public final LuaValue call(LuaValue value, LuaValue ast) {
        if(!ast.get(NUMBER_OF_UPVALUES).toboolean()) {
            ast.set(NUMBER_OF_UPVALUES,ZERO);
            ast.set(UPVAL,LuaValue.tableOf());
            ast.set(UPVALUE,LuaValue.tableOf());
        }
        // A value already in upval is ignored, so a second call with it leaves the count and both
        // tables unchanged.
        if(!ast.get(UPVAL).get(value).toboolean()) {
            LuaValue i = ast.get(NUMBER_OF_UPVALUES).add(ONE);
            ast.set(NUMBER_OF_UPVALUES,i);
            ast.get(UPVAL).set(value,i);
            ast.get(UPVALUE).set(i,value);
        }
        return NONE;

    }
}
