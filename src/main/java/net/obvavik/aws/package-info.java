@NullMarked
package net.obvavik.aws;

import org.jspecify.annotations.NullMarked;
