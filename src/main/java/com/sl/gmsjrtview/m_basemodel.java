/*
 * Holds a master screen's background, border, gradient, shadow, opacity and minimum-size
 * properties and paints the screen from them. The properties go through a generic variable
 * interface: the index in gmsVarNames is the var_id that the int, double and String setters and
 * the two getters switch on. Old names are renamed before they reach the name-based setters of the
 * superclass. During painting, gmsPaint hands the opacity choice to the superclass, and
 * paintObjects draws the fill, gradient, bevel, registration marks, layers and application objects
 * in that order. getGradArray and do_pline are helpers that paintObjects calls.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsObject;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

// -----------------------------------------------------------------
public class m_basemodel extends GmsModel
    implements GmsRtViewResizable
// -----------------------------------------------------------------
{


  // ------------------------------------------------
  // Внутренние переменные и свойства мастер-экрана
  // ------------------------------------------------

  // Цвет заливки экрана
  int bgColor = 8;

  // Флаг рисования объёмной рамки
  int bg3dFlag = 0;

  // Рисовать или нет границу окна
  int bgBorderFlag = 1;

  // Режим градиентной заливки фона
  int bgGradientMode = 1;

  // Признак рисования тени окна
  boolean shadowFlag = false;

  // Цвет градиентной заливки
  int bgGradientColor2 = 0;

  // Цвет рамки окна
  int bgBorderColor = 7;

  // Непрозрачное или прозрачное окно
  int opaqueFlag = 1;

  // Обозначения меток регистрации (служебное свойство)
  private static boolean showRegistrationMarks = false;

  // Команда при открытии мастер-экрана
  String onOpenCommand;

  // Команда при закрытии мастер-экрана
  String onCloseCommand;

  // Минимальная возможная ширина мастера
  private int resizeWidthMin;

  // Минимальная возможная высота мастера
  private int resizeHeightMin;

  // Задан ли фон явно (цвет или режим градиента)
  public boolean bgSet = false;

  // Имена переменных (Gms-object interface)
  private String[] gmsVarNames = new String[]{
    "bgColor",
    "bg3dFlag",
    "bgBorderFlag",
    "bgGradientMode",
    "__shadowFlag",
    "onOpenCommand",
    "onCloseCommand",
    "bgGradientColor2",
    "__opaqueFlag",
    "bgBorderColor",
    "resizeWidthMin",
    "resizeHeightMin"
  };

  // Типы переменных (2 - целое, 256 - строка)
  private int[] gmsVarTypes = new int[]{
    2, 2, 2, 2, 2,
    256, 256, 2, 2, 2,
    2, 2,
  };

  /**
   * The field initializers, including polyXs and polyYs, run after super() returns, so setParams
   * receives allocated arrays. The 576x432 bounds against the 5760x4320 world extent give ten
   * world units per unit of those bounds.
   */
  public m_basemodel()
  {
    super();
    setParams(0, 0, 576, 432, 10.0, 80.0, polyXs, polyYs);
    setWCBounds(0, 0, 5760, 4320);
    g$update_period = 500;
    shareColorTable("com.sl.gmsjmodels.m_rtvcolors");
    init_extent_list();
  }


  /**
   * The id is the position in gmsVarNames, so id 4 ("__shadowFlag") becomes true for any non-zero
   * value. Only ids 0 and 3 mark bgSet. Ids 5 and 6 are strings and are ignored here.
   */
  @Override
  public void setGmsVar(int var_id, int val)
  {
    switch (var_id)
    {
      case 0:
        bgColor = val;
        bgSet = true;
        break;
      case 1:
        bg3dFlag = val;
        break;
      case 2:
        bgBorderFlag = val;
        break;
      case 3:
        bgGradientMode = val;
        bgSet = true;
        break;
      case 4:
        shadowFlag = val != 0;
        break;
      case 7:
        bgGradientColor2 = val;
        break;
      case 8:
        opaqueFlag = val;
        break;
      case 9:
        bgBorderColor = val;
        break;
      case 10:
        resizeWidthMin = val;
        break;
      case 11:
        resizeHeightMin = val;
        break;
    }
  }

  /**
   * Returns the field itself, not a copy, so the positions must stay in step with every switch in
   * this class.
   */
  @Override
  public String[] getGmsVarNames()
  {
    return gmsVarNames;
  }

  // Типы переменных
  @Override
  public int[] getGmsVarTypes()
  {
    return gmsVarTypes;
  } // --- getGmsVarTypes ---


  // Обратная совместимость для старых имен переменных
  @Override
  public void setGmsVarFromString(String vname, String vl_string)
  {
    // "bgGradientFlag" becomes "bgGradientMode" and "bgEdgeColor" becomes "bgBorderColor". Any
    // other name goes to the superclass unchanged.
    if ("bgGradientFlag".equals(vname))
      super.setGmsVarFromString("bgGradientMode", vl_string);
    else if ("bgEdgeColor".equals(vname))
      super.setGmsVarFromString("bgBorderColor", vl_string);
    else super.setGmsVarFromString(vname, vl_string);
  }


  /*
   * Установить значение строковой переменной (Gms-object interface)
   */
  @Override
  public void setGmsVar(int var_id, String val)
  {

    switch (var_id)
    {

      case 5:
        onOpenCommand = val;
        break;

      case 6:
        onCloseCommand = val;
        break;

      default:
    }

  } // --- setGmsVar ---

  /*
   * Установить значение целочисленной переменной (Gms-object interface)
   * var_id (int, i)
   * val (double, i)
   */
  @Override
  public void setGmsVar(int var_id, double val)
  {
    // Covers ids 0–3, 7 and 8 only, and truncates toward zero, so 2.9 stores 2. Other ids are
    // ignored, and bgSet is not touched.
    switch (var_id)
    {
      case 0:
        bgColor = (int) val;
        break;
      case 1:
        bg3dFlag = (int) val;
        break;
      case 2:
        bgBorderFlag = (int) val;
        break;
      case 3:
        bgGradientMode = (int) val;
        break;
      case 7:
        bgGradientColor2 = (int) val;
        break;
      case 8:
        opaqueFlag = (int) val;
        break;

      default:
    }
  }

  /*
   * Установить значение целочисленной переменной (Gms-object interface)
   * var_name (String, i)
   * val (int, i)
   * - Старое имя "bgGradientFlag" отображается на "bgGradientMode".
   */
  @Override
  public void setGmsVar(String var_name, int val)
  {
    // Only "bgGradientFlag" is renamed in this overload; "bgEdgeColor" passes through unchanged.
    if ("bgGradientFlag".equals(var_name))
      super.setGmsVar("bgGradientMode", val);
    else
      super.setGmsVar(var_name, val);

  } // --- setGmsVar ---


  /*
   * Получить значение целочисленной переменной (Gms-object interface).
   *
   * var_id (int, i) -
   */
  @Override
  public int getGmsIntVar(int var_id)
  {

    // Id 4 (shadow) and the string ids 5 and 6 have no case, so they fall through to the final
    // return of 0.
    switch (var_id)
    {

      case 0:
        return bgColor;
      case 1:
        return bg3dFlag;
      case 2:
        return bgBorderFlag;
      case 3:
        return bgGradientMode;
      case 7:
        return bgGradientColor2;
      case 8:
        return opaqueFlag;
      case 9:
        return bgBorderColor;
      case 10:
        return resizeWidthMin;
      case 11:
        return resizeHeightMin;

    }

    return 0;
  }

  @Override
  public String getGmsStringVar(int var_id)
  {

    // Ids 5 and 6 return null until a command has been set; other ids return "".
    switch (var_id)
    {

      case 5:
        return onOpenCommand;

      case 6:
        return onCloseCommand;

      default:
        return "";
    }

  }

  @Override
  public void updateVariables()
  {
  }

  @Override
  public void gmsPaint(Container c, Graphics g, GmsMatrix matrix)
  {
    // Passes true only when opaqueFlag is 0, so any non-zero value counts as opaque, matching the
    // opaqueFlag != 0 test in paintObjects.
    super.gmsPaint(c, g, matrix, opaqueFlag == 0 ? true : false);
  }


  /*
   * Рисование фона, объёмной рамки, меток регистрации, слоёв и
   * прикладных объектов.
   * Param: g - Graphics output stream (graphics).
   */
  @Override
  public void paintObjects(Graphics g, GmsMatrix matrix)
  {

    if (g == null) return;

    // A transparent screen skips the fill, shadow and bevel, but still gets registration marks,
    // layers and application objects.
    if (opaqueFlag != 0)
    {

      if (g$paint_static)
      {
        // Clears the whole component to the container's background first, so nothing from earlier
        // stays visible around the shadow or rectangle.
        g.setColor(getContainer().getBackground());
        g.fillRect(0, 0, component_size.width, component_size.height);
      }

      // Рисование тени окна
      {
        // Painted before the rectangle so that the rectangle covers all but the offset edge of the
        // shadow.
        if (shadowFlag) paintShadow(g, matrix, 10, 7);
      }

      if (g$paint_static)
      {
        g$fcolor = bgColor;
        // Fill mode 4 goes with a gradient descriptor; mode 1 goes with getGradArray's null result
        // for gradient mode 0.
        if (bgGradientMode > 0) g$finter = 4;
        else g$finter = 1;
        int[] grads = getGradArray();

        int border = 1;
        int gborder = 1;
        int X = g$wcextent.x;
        int Y = g$wcextent.y;
        int W = g$wcextent.width;
        int H = g$wcextent.height;
        // Without a border, the border widths drop to 0 and the rectangle grows by nv world units.
        // For example, g$xpsf 10 and matrix.sx 2 give nv = 5, so Y moves by -5 and W and H each
        // grow by 5.
        if (bgBorderFlag != 1)
        {
          border = 0;
          gborder = 0;
          double m = matrix != null ? matrix.sx : 1;
          int nv = (int) Math.round(1.0 * g$xpsf / m);
          Y -= nv;
          H += nv;
          W += nv;
        }

        g$mod.do_rect(g, matrix, X, Y, W, H, bgBorderColor, border, gborder, bgColor, true, g$finter, grads);

      }

      // The bevel is two filled bands between insets of 25 and 50 world units that share polyXs
      // and polyYs. The darker band runs along the left side and the y+height side; the brighter
      // band runs along the right side and the y side. Each seventh point repeats the first so the
      // outline closes.
      if (bg3dFlag > 0)
      {
        if (g$paint_static)
        {

          polyXs[0] = g$wcextent.x + 25;
          polyYs[0] = g$wcextent.y + 25;

          polyXs[1] = g$wcextent.x + 50;
          polyYs[1] = g$wcextent.y + 50;

          polyXs[2] = g$wcextent.x + 50;
          polyYs[2] = g$wcextent.y + g$wcextent.height - 50;

          polyXs[3] = g$wcextent.x + g$wcextent.width - 50;
          polyYs[3] = g$wcextent.y + g$wcextent.height - 50;

          polyXs[4] = g$wcextent.x + g$wcextent.width - 25;
          polyYs[4] = g$wcextent.y + g$wcextent.height - 25;

          polyXs[5] = g$wcextent.x + 25;
          polyYs[5] = g$wcextent.y + g$wcextent.height - 25;

          polyXs[6] = g$wcextent.x + 25;
          polyYs[6] = g$wcextent.y + 25;

          do_pline(g, matrix, polyXs, polyYs, 7, getColor(bgColor).darker());

        }

        if (g$paint_static)
        {
          polyXs[0] = g$wcextent.x + g$wcextent.width - 50;
          polyYs[0] = g$wcextent.y + g$wcextent.height - 50;

          polyXs[1] = g$wcextent.x + g$wcextent.width - 25;
          polyYs[1] = g$wcextent.y + g$wcextent.height - 25;

          polyXs[2] = g$wcextent.x + g$wcextent.width - 25;
          polyYs[2] = g$wcextent.y + 25;

          polyXs[3] = g$wcextent.x + 25;
          polyYs[3] = g$wcextent.y + 25;

          polyXs[4] = g$wcextent.x + 50;
          polyYs[4] = g$wcextent.y + 50;

          polyXs[5] = g$wcextent.x + g$wcextent.width - 50;
          polyYs[5] = g$wcextent.y + 50;

          polyXs[6] = g$wcextent.x + g$wcextent.width - 50;
          polyYs[6] = g$wcextent.y + g$wcextent.height - 50;

          do_pline(g, matrix, polyXs, polyYs, 7, getColor(bgColor).brighter());

        }

      }
    }

    // The marks use the container's bounds in device pixels directly, with no matrix. The flag is
    // static, so it applies to every instance. Integer division happens before Math.round, so with
    // x0 0 and width 576, xc is 288.
    if (showRegistrationMarks)
    {
      Rectangle b = getContainer().getBounds();
      int x0 = b.x;
      int y0 = b.y;
      int x1 = b.width;
      int y1 = b.height;

      int xc = Math.round(x0 + x1 / 2);
      int yc = Math.round(y0 + y1 / 2);
      // top left
      int wmm = 7;
      // Crosses sit wmm (7) in from the left and top edges and wem (8) in from the right and
      // bottom edges, with arms up to twice that long.
      int wem = 8;
      set_color(g, 1);
      g.drawLine(x0, y0 + wmm, x0 + wmm * 2, y0 + wmm);
      g.drawLine(x0 + wmm, y0, x0 + wmm, y0 + wmm * 2);
      // top right
      g.drawLine(x0 + x1 - wem * 2, y0 + wmm, x0 + x1, y0 + wmm);
      g.drawLine(x0 + x1 - wem, y0, x0 + x1 - wem, y0 + wmm * 2);
      //bottom left
      g.drawLine(x0, y0 + y1 - wem, x0 + wmm * 2, y0 + y1 - wem);
      g.drawLine(x0 + wmm, y0 + y1, x0 + wmm, y0 + y1 - wem * 2);
      // bottom right
      g.drawLine(x0 + x1 - wem * 2, y0 + y1 - wem, x0 + x1, y0 + y1 - wem);
      g.drawLine(x0 + x1 - wem, y0 + y1, x0 + x1 - wem, y0 + y1 - wem * 2);

      // bottom center
      g.drawLine(xc - wmm, y0 + y1 - wem, xc + wmm, y0 + y1 - wem);
      g.drawLine(xc, y0 + y1, xc, y0 + y1 - wem * 2);
      // center right
      g.drawLine(x0 + x1 - wem * 2, yc, x0 + x1, yc);
      g.drawLine(x0 + x1 - wem, yc + wmm, x0 + x1 - wem, yc - wmm);
      // top center
      g.drawLine(xc - wmm, y0 + wmm, xc + wmm, y0 + wmm);
      g.drawLine(xc, y0, xc, y0 + wmm * 2);
      // center left
      g.drawLine(x0, yc, x0 + wmm * 2, yc);
      g.drawLine(x0 + wmm, yc + wmm, x0 + wmm, yc - wmm);

      // center
      g.drawLine(xc - wmm, yc, xc + wmm, yc);
      g.drawLine(xc, yc + wmm, xc, yc - wmm);
    }

    if (g$paint_static)
    {
      // Layers are drawn only on static passes, while application objects below are drawn on every
      // pass.
      paintLayers(g$mod, g, matrix);
    }
    paintAppObjects(g$mod, g, matrix);

  } // --- paintObjects ---

  private int[] getGradArray()
  {
    // Mode 0 means no gradient. Modes above 6 get a type-3 descriptor that spans the full extent
    // and carries the mode itself at index 9.
    if (bgGradientMode == 0) return null;
    if (bgGradientMode > 6)
    {
      return new int[]{3, 0,
        g$wcextent.x,
        g$wcextent.y,
        g$wcextent.x + g$wcextent.width,
        g$wcextent.y + g$wcextent.height,
        10000, bgGradientColor2, 1, bgGradientMode, 0, 0, 0, 0
      };
    }

    // Modes 3–4 use half the height as the radius, modes 5–6 half the width, and the rest the
    // average. For a 5760x4320 extent at the origin, mode 1 gives w 2880, h 2160 and r 2520.
    int w = g$wcextent.width / 2;
    int h = g$wcextent.height / 2;
    int r;
    int X1 = 0;
    int Y1 = 0;
    int X2 = 0;
    int Y2 = 0;
    switch (bgGradientMode)
    {
      case 3:
      case 4:
        r = h;
        break;
      case 5:
      case 6:
        r = w;
        break;
      default:
        r = (w + h) / 2;
        break;
    }
    // The endpoints reach 20% past the radius. With r 2520, d is 504, so mode 1 goes from
    // (5904,-864) to (-144,5184).
    int d = r * 20 / 100;

    int X = g$wcextent.x + w;
    int Y = g$wcextent.y + h;
    int angle = 0;
    boolean isCircle = true;
    switch (bgGradientMode)
    {
      case 2:
        X1 = X + r + d;
        Y1 = Y - r - d;
        X2 = X;
        Y2 = Y;
        angle = 0;
        isCircle = false;
        break;
      case 3:
        X1 = X;
        Y1 = Y - r - d;
        X2 = X;
        Y2 = Y + r + d;
        break;
      case 4:
        X1 = X;
        Y1 = Y - r - d;
        X2 = X;
        Y2 = Y;
        isCircle = false;
        break;
      case 5:
        X1 = X + r + d;
        Y1 = Y;
        X2 = X - r - d;
        Y2 = Y;
        break;
      case 6:
        X1 = X + r + d;
        Y1 = Y;
        X2 = X;
        Y2 = Y;
        isCircle = false;
        break;
      default:
        X1 = X + r + d;
        Y1 = Y - r - d;
        X2 = X - r - d;
        Y2 = Y + r + d;
        break;
    }
    // Index 0 is 1 for modes 1, 3 and 5, whose endpoints span both sides of the centre. It is 0
    // for modes 2, 4 and 6, whose second point is the centre itself.
    return new int[]{isCircle ? 1 : 0, angle, X1, Y1, X2, Y2, 10000, bgGradientColor2, 0, 0, 0, 0, 0, 0};
  }

  /*
   * Полилиния: заполненный многоугольник по точкам в координатах модели,
   * с преобразованием матрицей (если задана) и переводом в координаты устройства.
   */
  public void do_pline(Graphics g, GmsMatrix matrix,
                       int[] Xs_loc, int[] Ys_loc, int nob, Color pcolor)
  {
    if (g == null)
    {
      return;
    }
    int[] Xs, Ys;
    // With a matrix, the points are transformed into new arrays sized nob, leaving the caller's
    // arrays untouched. Without one, the caller's arrays go straight to pta_pc2dc.
    if (matrix != null)
    {
      Xs = new int[nob];
      Ys = new int[nob];
      pta_xfto(matrix, Xs_loc, Ys_loc, nob, Xs, Ys);
    }
    else
    {
      Xs = Xs_loc;
      Ys = Ys_loc;
    }

    pta_pc2dc(Xs, Ys, nob);

    g.setColor(pcolor);
    g.fillPolygon(Xs, Ys, nob);
    // The outline is drawn in the same colour as the fill. drawPolygon stands in if the runtime
    // Graphics lacks drawPolyline.
    try
    {
      g.drawPolyline(Xs, Ys, nob);
    }
    catch (java.lang.NoSuchMethodError e)
    {
      g.drawPolygon(Xs, Ys, nob);
    }


  } // -- do_pline --


  // Временные массивы точек
  private int[] polyXs = new int[7];
  /**
   * Seven points, exactly enough for one bevel band. These arrays are also handed to setParams in
   * the constructor and are overwritten on every bevel paint.
   */
  private int[] polyYs = new int[7];

  /**
   * Clears the static GmsObject.newObjOwner, which all GmsObject users share; the constructor
   * calls this as its last step.
   */
  protected void init_extent_list()
  {
    // Setup of global new objects owner.
    GmsObject.newObjOwner = null;

  }
}
