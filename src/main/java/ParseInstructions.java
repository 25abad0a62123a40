import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * Builds func.instruction as a dense 1-based array, leaving labels out of the numbering.
 */
public class ParseInstructions extends TwoArgFunction {
	final static LuaValue INSTRUCTION = LuaString.valueOf("instruction");
	final static LuaValue ONE = LuaValue.valueOf(1);
	final static LuaValue IPAIRS = LuaString.valueOf("ipairs");
	final static LuaValue IS_LABEL = LuaString.valueOf("is_label");
	final static LuaValue SET_LABEL = LuaString.valueOf("set_label");
	final static LuaValue PARSE_INST = LuaString.valueOf("parse_inst");
	final static LuaValue NUMBER_OF_INSTRUCTIONS = LuaString.valueOf("number_of_instructions");
	
	/**
	 * A label is bound to the index of the next instruction. For {label, i1, i2} the label gets 1,
	 * i1 is 1, i2 is 2, and number_of_instructions is 2. An empty list gives 0.
	 */
	public final LuaValue call(LuaValue instructions, LuaValue func) {
		// Add a table to the instruction entry
		func.set(INSTRUCTION, LuaValue.tableOf());
		// Index is where an instruction will be inserted
		LuaValue index = ONE;
		// Parse all instructions from table
		Varargs iter = env.get(IPAIRS).invoke(instructions);
		// Expanded generic for: iterator, state and starting control value come from ipairs.
		LuaValue next = iter.arg1();
		LuaValue state = iter.arg(2);
		LuaValue key = iter.arg(3);
		Varargs entry;
		// ipairs stops at the first nil entry, so items after a gap are never parsed.
		while (!(entry = next.invoke(state, key)).arg1().isnil()) {
			// Key drives the iteration
			key = entry.arg1();
			LuaValue value = entry.arg(2);
			// Check that the instruction is not a label
			if (!env.get(IS_LABEL).call(value).toboolean()) {
				// Add table to instructions
				func.get(INSTRUCTION).set(index, LuaValue.tableOf());
				// Parse instruction
				env.get(PARSE_INST).call(value, func, index);
				// Increment the instruction index
				index = index.add(ONE);
			} else {
				// Set label number
				env.get(SET_LABEL).call(value.get(ONE), func, index);
			}
		}
		// Store the number of instructions in the table
		func.set(NUMBER_OF_INSTRUCTIONS, index.sub(ONE));
		return LuaValue.NONE;
	}
}
