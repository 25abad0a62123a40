import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

/**
 * Writes the program's own values, instructions and constants, then each function listed in
 * program.function.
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
    public final LuaValue call(LuaValue file, LuaValue program, LuaValue function_indices) {
        LuaValue function_number = ZERO;

        // Every call appends to file, so the order of these writes is the output layout.
        env.get(writeInt).call(file, ZERO);
        env.get(writeInt).call(file, ZERO);

        env.get(writeFuncValues).call(file, program);
        env.get(writeInstructions).call(file, program);
        env.get(writeConstants).call(file, program);

        // Without number_of_functions the count written is 0 and no function is written; program
        // is left unchanged.
        final LuaValue program_function = program.get(number_of_functions);
        if (program_function.toboolean()) {
            function_number = program.get(number_of_functions);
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
            final LuaValue programFunction = program.get(function);
            // program.function[i] is a key into function_indices; the entry found there is what
            // write_function_block receives.
            LuaValue functions = programFunction.get(i);
            functions = function_indices.get(functions);

            writeFuncBlockFunc.call(file, functions, function_indices);
        }

        env.get(writeInt).call(file, ZERO);
        env.get(writeInt).call(file, ZERO);
        env.get(writeInt).call(file, ZERO);



        return NONE;
    }

}
