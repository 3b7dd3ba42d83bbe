/*
 * Holds view resource ids in static int fields: one per letter name, plus a second series whose
 * names end in 0. The fields are not final, so they are not compile-time constants. Readers always
 * see the current value, which any code can reassign, and the fields cannot be used as switch case
 * labels.
 */
package ui.remote;

public abstract class ViewIds {
  /**
   * Plain-letter ids rise with the alphabet but not by a fixed step, so one id can't be derived
   * from another by offset: lower h is 2131361921 while lower i is 2131361923, a gap of 2.
   */
  public static int resIdLowerA = 2131361914;
  /**
   * The 0-suffixed ids form a separate, higher series starting at 2131361972, and a letter and its
   * 0 twin differ by no fixed amount: a to a0 is 58, but e to e0 is 59.
   */
  public static int resIdLowerA0 = 2131361972;
  public static int resIdLowerB = 2131361915;
  public static int resIdLowerB0 = 2131361973;
  public static int resIdLowerC = 2131361916;
  public static int resIdLowerC0 = 2131361974;
  public static int resIdLowerD = 2131361917;
  public static int resIdLowerD0 = 2131361975;
  public static int resIdLowerE = 2131361918;
  public static int resIdLowerE0 = 2131361977;
  public static int resIdLowerF = 2131361919;
  public static int resIdLowerF0 = 2131361978;
  public static int resIdLowerG = 2131361920;
  public static int resIdLowerG0 = 2131361979;
  public static int resIdLowerH = 2131361921;
  public static int resIdLowerH0 = 2131361980;
  public static int resIdLowerI = 2131361923;
  public static int resIdLowerI0 = 2131361981;
  public static int resIdLowerJ = 2131361924;
  public static int resIdLowerJ0 = 2131361982;
  public static int resIdLowerK = 2131361925;
  public static int resIdLowerK0 = 2131361983;
  public static int resIdLowerL = 2131361926;
  public static int resIdLowerL0 = 2131361984;
  public static int resIdLowerM = 2131361927;
  public static int resIdLowerM0 = 2131361986;
  public static int resIdLowerN = 2131361928;
  public static int resIdLowerN0 = 2131361987;
  public static int resIdLowerO = 2131361929;
  public static int resIdLowerO0 = 2131361988;
  public static int resIdLowerP = 2131361930;
  public static int resIdLowerP0 = 2131361989;
  public static int resIdLowerQ = 2131361932;
  public static int resIdLowerQ0 = 2131361990;
  public static int resIdLowerR = 2131361933;
  public static int resIdLowerR0 = 2131361991;
  public static int resIdLowerS = 2131361934;
  public static int resIdLowerS0 = 2131361992;
  public static int resIdLowerT = 2131361935;
  public static int resIdLowerT0 = 2131361993;
  public static int resIdLowerU = 2131361936;
  public static int resIdLowerU0 = 2131361995;
  public static int resIdLowerV = 2131361937;
  public static int resIdLowerV0 = 2131361996;
  public static int resIdLowerW = 2131361938;
  public static int resIdLowerW0 = 2131361997;
  public static int resIdLowerX = 2131361939;
  public static int resIdLowerX0 = 2131361998;
  public static int resIdLowerY = 2131361941;
  public static int resIdLowerY0 = 2131361999;
  public static int resIdLowerZ = 2131361942;
  public static int resIdLowerZ0 = 2131362000;
  /**
   * Upper a continues straight after lower z (2131361942, then 2131361943), so the lower and upper
   * plain ids share one ascending range.
   */
  public static int resIdUpperA = 2131361943;
  public static int resIdUpperA0 = 2131362001;
  public static int resIdUpperB = 2131361944;
  public static int resIdUpperB0 = 2131362002;
  public static int resIdUpperC = 2131361945;
  /**
   * The 0 series jumps here: upper b0 is 2131362002 but upper c0 is 2131362019, and the remaining
   * upper 0 ids are irregularly spaced.
   */
  public static int resIdUpperC0 = 2131362019;
  public static int resIdUpperD = 2131361946;
  public static int resIdUpperD0 = 2131362090;
  public static int resIdUpperE = 2131361947;
  public static int resIdUpperE0 = 2131362217;
  public static int resIdUpperF = 2131361948;
  public static int resIdUpperF0 = 2131362218;
  public static int resIdUpperG = 2131361950;
  public static int resIdUpperG0 = 2131362246;
  public static int resIdUpperH = 2131361951;
  /**
   * Upper letters from h onward have no 0-suffixed companion, so code that pairs each letter with
   * its 0 field finds none past upper g.
   */
  public static int resIdUpperI = 2131361952;
  public static int resIdUpperJ = 2131361953;
  public static int resIdUpperK = 2131361954;
  public static int resIdUpperL = 2131361955;
  public static int resIdUpperM = 2131361956;
  public static int resIdUpperN = 2131361957;
  public static int resIdUpperO = 2131361959;
  public static int resIdUpperP = 2131361960;
  public static int resIdUpperQ = 2131361961;
  public static int resIdUpperR = 2131361962;
  public static int resIdUpperS = 2131361963;
  public static int resIdUpperT = 2131361964;
  public static int resIdUpperU = 2131361965;
  public static int resIdUpperV = 2131361966;
  public static int resIdUpperW = 2131361968;
  public static int resIdUpperX = 2131361969;
  public static int resIdUpperY = 2131361970;
  /**
   * Upper z, at 2131361971, is the highest plain-letter id and sits just below lower a0 at
   * 2131361972.
   */
  public static int resIdUpperZ = 2131361971;
}
