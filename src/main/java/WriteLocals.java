/*
 * Writes a function's local names: the count from number_of_locals through write_int, then
 * local[1] up to local[count] through write_str, in index order.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteLocals extends TwoArgFunction {
    final static LuaValue NUMBER_OF_LOCALS  = LuaString.valueOf("number_of_locals");
    final static LuaValue ZERO              = LuaValue.valueOf(0);
    final static LuaValue writeInt          = LuaString.valueOf("write_int");
    final static LuaValue ONE               = LuaValue.valueOf(1);
    final static LuaValue writeStr          = LuaString.valueOf("write_str");
    final static LuaValue LOCAL             = LuaString.valueOf("local");

    @Override
    public final LuaValue call(LuaValue file, LuaValue function) {
        LuaValue number = NUMBER_OF_LOCALS;
        final LuaValue numberVal = function.get(number);
        // A missing count is written back to the function table as 0, so only a zero count is
        // output and the table itself is changed.
        if (!numberVal.toboolean()) {
            function.set(number, ZERO);
        }

        final LuaValue writeIntLua = env.get(writeInt);
        writeIntLua.call(file, function.get(number));

        LuaValue i = ONE;
        LuaValue limit = function.get(NUMBER_OF_LOCALS);
        LuaValue step = ONE;

        // Starting one below 1 and adding the step before each test reproduces a numeric for loop.
        // A limit of 2 yields indices 1 and 2.
        i = i.sub(ONE);

        while ((i = i.add(step)).testfor_b(limit, step)) {
            env.get(writeStr).call(file, function.get(LOCAL).get(i));
        }

        return NONE;
    }
}
