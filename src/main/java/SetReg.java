import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class SetReg extends TwoArgFunction {
 static final LuaValue MAX_STACK_SIZE = valueOf("max_stack_size");
 static final LuaValue ONE = valueOf(1);

 /**
  * Raises func.max_stack_size to at least reg + 1, where reg is the register number parse_reg
  * gives. A third argument, the operator, is not needed.
  */
 public final LuaValue call(LuaValue reg, LuaValue func) {
   LuaValue size = reg.add(ONE);
   LuaValue current = func.get(MAX_STACK_SIZE);
   if (current.isnil() || current.lt_b(size)) {
     func.set(MAX_STACK_SIZE, size);
   }
   return NONE;
 }
}
