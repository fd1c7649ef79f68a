package standin;

import com.lordetix.input.InputPen;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the pen's native input reader (libnative-lib, reading /dev/input): it opens, and
 * emit() hands InputPen one input event (type, code, value) as the reader's callback does.
 */
@Implements(InputPen.class)
public class ShadowInputPen {
    @Implementation
    protected boolean native_input_pen_init() {
        return true;
    }

    public static void emit(int type, int code, int value) {
        ReflectionHelpers.callInstanceMethod(InputPen.getInstance(), "getEvent", ClassParameter.from(int.class, type),
                ClassParameter.from(int.class, code), ClassParameter.from(int.class, value));
    }
}
