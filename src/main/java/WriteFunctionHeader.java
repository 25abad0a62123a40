/*
 * Writes four header bytes for a function: upvalue count, parameter count, vararg flag and maximum
 * stack size, in that order.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteFunctionHeader extends TwoArgFunction {
    static final LuaValue NUM_PAR = LuaString.valueOf("num_par");
    static final LuaValue ID = LuaString.valueOf("id");
    static final LuaValue NUMBER_OF_PARAMETERS = LuaString.valueOf("number_of_parameters");
    static final LuaValue WRITE_BYTE = LuaString.valueOf("write_byte");
    static final LuaValue NUMBER_OF_UPVALUES = LuaString.valueOf("number_of_upvalues");
    static final LuaValue IS_VARARG = LuaString.valueOf("is_vararg");
    static final LuaValue MAX_STACK_SIZE = LuaString.valueOf("max_stack_size");

    @Override
    public final LuaValue call(LuaValue file, LuaValue function) {
        // The parameter count is copied from num_par, keyed by the function's id, into the
        // function table before the writes, and it stays in that table afterwards.
        function.set(NUMBER_OF_PARAMETERS, env.get(NUM_PAR).get(function.get(ID)));
        env.get(WRITE_BYTE).call(file, function.get(NUMBER_OF_UPVALUES));
        env.get(WRITE_BYTE).call(file, function.get(NUMBER_OF_PARAMETERS));
        env.get(WRITE_BYTE).call(file, function.get(IS_VARARG));
        env.get(WRITE_BYTE).call(file, function.get(MAX_STACK_SIZE));

        return LuaValue.NONE;
    }
}
