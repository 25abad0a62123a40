/*
 * Records on a function table whether it accepts varargs: the id equal to the string "main" gets
 * is_vararg 2, and every other id gets 0; returns no values.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class SetIsVararg extends TwoArgFunction {
	final static LuaValue MAIN = LuaString.valueOf("main");
	final static LuaValue IS_VARARG = LuaString.valueOf("is_vararg");
	final static LuaValue TWO = LuaValue.valueOf(2);
	final static LuaValue ZERO = LuaValue.valueOf(0);
	
	public final LuaValue call(LuaValue func, LuaValue id) {
		// Only main takes a variable number of arguments
		if (!id.eq_b(MAIN)) {
			func.set(IS_VARARG, ZERO);
		} else {
			// Set is_vararg
			func.set(IS_VARARG, TWO);
		}
		return LuaValue.NONE;
	}
}
