/*
 * Writes a function's constants: the count from number_of_constants through write_int, then
 * constant[1] up to constant[count] through write_constant, in index order.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteConstants extends TwoArgFunction {
    final static LuaValue NUMBER_OF_CONSTANTS = LuaString.valueOf("number_of_constants");
    final static LuaValue ZERO                = LuaValue.valueOf(0);
    final static LuaValue writeInt            = LuaString.valueOf("write_int");
    final static LuaValue ONE                 = LuaValue.valueOf(1);
    final static LuaValue writeConstant       = LuaString.valueOf("write_constant");
    final static LuaValue constant            = LuaString.valueOf("constant");

    @Override
    public final LuaValue call(LuaValue file, LuaValue function) {
        LuaValue number = NUMBER_OF_CONSTANTS;
        final LuaValue numberVal = function.get(number);
        // A missing count is stored back on the function table as 0. The written count is then 0
        // and no constants follow, and the caller's table is changed as a side effect.
        if (!numberVal.toboolean()) {
            function.set(number, ZERO);
        }

        final LuaValue writeIntLua = env.get(writeInt);
        writeIntLua.call(file, function.get(number));

        LuaValue i = ONE;
        LuaValue limit = function.get(NUMBER_OF_CONSTANTS);
        LuaValue step = ONE;
        // i starts one step below 1 and is stepped before each test, like a Lua numeric for. With
        // a limit of 3 it visits 1, 2 and 3.
        i = i.sub(ONE);

        while ((i = i.add(step)).testfor_b(limit, step)) {
            env.get(writeConstant).call(file, function.get(constant).get(i));
        }

        return NONE;
    }
}
