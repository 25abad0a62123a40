/*
 * Checks a parsed list against the per-function counts built by a scanner (noi and line). It walks
 * list with pairs. A key that is_func_name accepts sets the current function name from its value.
 * Any other entry's length must equal that function's noi. On a mismatch it names the function and
 * the next instruction number through print_error, prints that source line and returns false.
 * Otherwise it returns true.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;

public class ValidateFunctions extends TwoArgFunction {
    final static LuaValue ONE             = LuaValue.valueOf(1);
    final static LuaValue PRINT_ERROR     = LuaString.valueOf("print_error");
    final static LuaValue MAIN_ERROR      = LuaString.valueOf("main could not be parsed");
    final static LuaValue PAIRS           = LuaString.valueOf("pairs");
    final static LuaValue IS_FUNC_NAME    = LuaString.valueOf("is_func_name");
    final static LuaValue NOI             = LuaString.valueOf("noi");
    final static LuaValue AT_FUNCTION     = LuaString.valueOf("at function ");
    final static LuaValue COULD_NOT_PARSE = LuaString.valueOf(" could not parse instruction ");
    final static LuaValue PRINT           = LuaString.valueOf("print");
    final static LuaValue LINE            = LuaString.valueOf("line");

    @Override
    public final LuaValue call(LuaValue list, LuaValue functions) {
        LuaValue functionName = NIL;

        // A list without a truthy entry at key 1 is reported as main failing to parse, with no
        // further checks.
        if (!list.get(ONE).toboolean()) {
            env.get(PRINT_ERROR).call(MAIN_ERROR);
            return FALSE;
        }

        // generic for: iterator function, state and control value
        Varargs init = env.get(PAIRS).invoke(list);
        LuaValue iterator = init.arg1();
        LuaValue state = init.arg(2);
        LuaValue control = init.arg(3);

        for (Varargs tuple; true; ) {
            if ((tuple = iterator.invoke(state, control)).arg1().isnil()) {
                break;
            }

            LuaValue k = control = tuple.arg1();
            LuaValue v = tuple.arg(2);

            if (!env.get(IS_FUNC_NAME).call(k).toboolean()) {
                // For example, noi 5 with a length of 3 reports instruction 4 and prints line[4],
                // the first source line with no parsed counterpart.
                if (!functions.get(functionName).get(NOI).eq_b(v.len())) {
                    env.get(PRINT_ERROR).call(AT_FUNCTION.concat(functionName.concat(COULD_NOT_PARSE.concat(v.len().add(ONE).buffer()))).value());
                    env.get(PRINT).call(functions.get(functionName).get(LINE).get(v.len().add(ONE)));
                    return FALSE;
                }
            } else {
                functionName = v;
            }
        }

        return TRUE;
    }
}
