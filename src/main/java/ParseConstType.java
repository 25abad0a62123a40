import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class ParseConstType extends OneArgFunction {
 static final LuaValue TYPES = valueOf("types");
 static final LuaValue NIL_TOKEN = valueOf("nil");
 static final LuaValue TRUE_TOKEN = valueOf("true");
 static final LuaValue FALSE_TOKEN = valueOf("false");
 static final LuaValue TONUMBER = valueOf("tonumber");
 static final LuaValue LUA_TNIL = valueOf("LUA_TNIL");
 static final LuaValue LUA_TBOOLEAN = valueOf("LUA_TBOOLEAN");
 static final LuaValue LUA_TNUMBER = valueOf("LUA_TNUMBER");
 static final LuaValue LUA_TSTRING = valueOf("LUA_TSTRING");

 /**
  * Returns the types tag of an operand token: nil, boolean for true and false, number when
  * tonumber reads it, else string (names, quoted strings and label names).
  */
 public final LuaValue call(LuaValue value) {
   LuaValue types = env.get(TYPES);
   if (value.eq_b(NIL_TOKEN)) {
     return types.get(LUA_TNIL);
   }
   if (value.eq_b(TRUE_TOKEN) || value.eq_b(FALSE_TOKEN)) {
     return types.get(LUA_TBOOLEAN);
   }
   if (!env.get(TONUMBER).call(value).isnil()) {
     return types.get(LUA_TNUMBER);
   }
   return types.get(LUA_TSTRING);
 }
}
