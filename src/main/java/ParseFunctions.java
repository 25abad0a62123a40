import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;

public class ParseFunctions extends TwoArgFunction {
	final static LuaValue PAIRS = LuaString.valueOf("pairs");
	final static LuaValue IS_FUNC_NAME = LuaString.valueOf("is_func_name");
	final static LuaValue ID = LuaString.valueOf("id");
	final static LuaValue SET_VARARG = LuaString.valueOf("set_vararg");
	final static LuaValue PARSE_FUNC = LuaString.valueOf("parse_func");
	final static LuaValue FIX_FUNCTION_VALUES = LuaString.valueOf("fix_function_values");
	
	/**
	 * Relies on each function-name key being visited before the body entries that follow it; those
	 * entries parse into p[id].
	 */
	public final LuaValue call(LuaValue functions, LuaValue p) {
		// Id for the function to be identified by
		LuaValue id = LuaValue.NIL;
		// Parse all functions
		Varargs iter = env.get(PAIRS).invoke(functions);
		LuaValue next = iter.arg1();
		LuaValue state = iter.arg(2);
		LuaValue key = iter.arg(3);
		Varargs entry;
		while (!(entry = next.invoke(state, key)).arg1().isnil()) {
			key = entry.arg1();
			LuaValue value = entry.arg(2);
			// Check if the value is the name of a function
			if (!env.get(IS_FUNC_NAME).call(key).toboolean()) {
				// is_vararg is set before parsing so a VARARG instruction can overwrite it.
				// fix_function_values runs last so its defaults see the parsed values.
				env.get(SET_VARARG).call(p.get(id), id);
				// Parse this function
				env.get(PARSE_FUNC).call(functions.get(key), p.get(id));
				// Fix values of this function
				env.get(FIX_FUNCTION_VALUES).call(p.get(id));
			} else {
				// The value is the id of the function
				id = value;
				// Add table to function
				p.set(id, LuaValue.tableOf());
				// Set id of function
				p.get(id).set(ID, id);
			}
		}
		return LuaValue.NONE;
	}
}
