import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class IsFuncName extends OneArgFunction {
 static final LuaValue TWO = valueOf(2);
 static final LuaValue ZERO = valueOf(0);

 /**
  * Returns true for odd n and false for even n. Lua modulo makes -3 odd too. The grammar's match
  * holds each function's name at an odd key and its instructions at the even key after it.
  */
 public final LuaValue call(LuaValue n) {
   if (n.mod(TWO).eq_b(ZERO)) {
     return FALSE;
   }
   return TRUE;
 }
}
