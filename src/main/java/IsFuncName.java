import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class IsFuncName extends OneArgFunction {
 static final LuaValue TWO = valueOf(2);
 static final LuaValue ZERO = valueOf(0);

 /**
  * Returns true for odd n and false for even n. Lua modulo makes -3 odd too.
  */
 public final LuaValue call(LuaValue n) {
   LuaValue remainder = n.mod(TWO);
   if (remainder.eq_b(ZERO)) {
     remainder = FALSE;
     return remainder;
   }
   remainder = TRUE;
   return remainder;
 }
}
