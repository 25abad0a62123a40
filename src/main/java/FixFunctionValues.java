/*
 * Adjusts a function table in place so that max_stack_size is at least 2 and a nil or false
 * number_of_parameters or number_of_upvalues becomes 0, then returns no values.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class FixFunctionValues extends OneArgFunction {
	final static LuaValue MAX_STACK_SIZE = LuaString.valueOf("max_stack_size");
	final static LuaValue TWO = LuaValue.valueOf(2);
	final static LuaValue NUMBER_OF_PARAMETERS = LuaString.valueOf("number_of_parameters");
	final static LuaValue ZERO = LuaValue.valueOf(0);
	final static LuaValue NUMBER_OF_UPVALUES = LuaString.valueOf("number_of_upvalues");
	
	public final LuaValue call(LuaValue func) {
		// Check the stack size
		if (func.get(MAX_STACK_SIZE).lt_b(TWO)) {
			func.set(MAX_STACK_SIZE, TWO);
		}
		// Check the number of parameters
		if (!func.get(NUMBER_OF_PARAMETERS).toboolean()) {
			// toboolean is false only for nil and false, so a stored 0 or any other number is kept
			// unchanged.
			func.set(NUMBER_OF_PARAMETERS, ZERO);
		}
		// Check the number of upvalues
		if (!func.get(NUMBER_OF_UPVALUES).toboolean()) {
			func.set(NUMBER_OF_UPVALUES, ZERO);
		}
		return LuaValue.NONE;
	}
}
