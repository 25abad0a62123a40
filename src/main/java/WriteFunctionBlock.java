import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

/**
 * Writes a function's own values, instructions and constants, then each function listed in
 * func.function, looked up by name in parsed.
 */
public class WriteFunctionBlock extends ThreeArgFunction {
    final static LuaValue ZERO                  = LuaValue.valueOf(0);
    final static LuaValue writeInt              = LuaString.valueOf("write_int");
    final static LuaValue writeFuncValues       = LuaString.valueOf("write_function_values");
    final static LuaValue writeInstructions     = LuaString.valueOf("write_instructions");
    final static LuaValue writeConstants        = LuaString.valueOf("write_constants");
    final static LuaValue number_of_functions   = LuaString.valueOf("number_of_functions");
    final static LuaValue ONE                   = LuaValue.valueOf(1);
    final static LuaValue writeLen              = LuaString.valueOf("write_len");
    final static LuaValue writeFunctionBlock    = LuaString.valueOf("write_function_block");
    final static LuaValue function              = LuaString.valueOf("function");

    @Override
    public final LuaValue call(LuaValue file, LuaValue func, LuaValue parsed) {
        LuaValue function_number = ZERO;

        // Every call appends to file, so the order of these writes is the output layout.
        env.get(writeInt).call(file, ZERO);
        env.get(writeInt).call(file, ZERO);

        env.get(writeFuncValues).call(file, func);
        env.get(writeInstructions).call(file, func);
        env.get(writeConstants).call(file, func);

        // Without number_of_functions the count written is 0 and no function is written; func
        // is left unchanged.
        final LuaValue count = func.get(number_of_functions);
        if (count.toboolean()) {
            function_number = func.get(number_of_functions);
        }

        // number of functions:
        env.get(writeInt).call(file, function_number);

        // contents of functions:

        LuaValue i = ONE;
        LuaValue limit = function_number;
        LuaValue step = ONE;

        // write body of all functions
        i = i.sub(ONE);
        while ((i = i.add(step)).testfor_b(limit, step)) {
            env.get(writeLen).call(file, ZERO);
            final LuaValue writeFuncBlockFunc = env.get(writeFunctionBlock);
            final LuaValue names = func.get(function);
            // func.function[i] is a key into parsed; the entry found there is what
            // write_function_block receives.
            LuaValue nested = names.get(i);
            nested = parsed.get(nested);

            writeFuncBlockFunc.call(file, nested, parsed);
        }

        env.get(writeInt).call(file, ZERO);
        env.get(writeInt).call(file, ZERO);
        env.get(writeInt).call(file, ZERO);



        return NONE;
    }

}
