/*
 * Writes a prototype's instruction count with write_int, then calls write_instruction for indexes
 * 1 to that count in order. A count below 1 writes only the count.
 */
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteInstructions extends TwoArgFunction {
 static final LuaValue WRITE_INT = valueOf("write_int");
 static final LuaValue NUMBER_OF_INSTRUCTIONS = valueOf("number_of_instructions");
 static final LuaValue ONE = valueOf(1);
 static final LuaValue WRITE_INSTRUCTION = valueOf("write_instruction");

 public final LuaValue call(LuaValue writer, LuaValue proto) {
   env.get(WRITE_INT).call(writer, proto.get(NUMBER_OF_INSTRUCTIONS));
   LuaValue index = ONE, limit = proto.get(NUMBER_OF_INSTRUCTIONS), step = ONE;
   index = index.sub(step);
   while (true) {
     index = index.add(step);
     if (!index.testfor_b(limit, step)) break;
     env.get(WRITE_INSTRUCTION).call(writer, proto, index);
   }
   return NONE;
 }
}
