// Stand-in: disk cache file-name generator of the obfuscated image loader; it is Universal Image Loader's Md5FileNameGenerator.
package com.c.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
}
