/*
 * Creates a template object by reflection from a numeric type code: 1 scene, 4 magazine, 5 font.
 */
package com.galnovio.wonderfie.template.object;

public final class TemplateObjectFactory {
    public static TemplateObject create(int type) {
        TemplateObject ret = null;
        try {
            String clazz = "";
            switch (type) {
                case 1:
                    clazz = TemplateObject.SCENE;
                    break;
                case 4:
                    clazz = TemplateObject.MAGAZINE;
                    break;
                case 5:
                    clazz = TemplateObject.FONT;
                    break;
            }
            // Any other code leaves the class name empty; the lookup then fails, the exception is
            // caught, and null is returned. A missing or non-instantiable class also yields null.
            ret = (TemplateObject) Class.forName(clazz).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
