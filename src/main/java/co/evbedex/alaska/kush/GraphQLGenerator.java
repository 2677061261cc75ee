/*
 * Builds a GraphQL selection string for a model class by reflection. generateGraphQL walks the
 * declared fields and keeps those marked with Gson's @Expose. It recurses into fields whose type
 * name starts with "Noon", and into the element type of List fields. Long, String and Integer give
 * an empty selection. A depth counter limits how far a class that refers back to itself is
 * expanded.
 */
package co.evbedex.alaska.kush;

import android.util.Log;

import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.Tag;

import com.google.gson.annotations.Expose;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GraphQLGenerator {
  private static final String TAG = Tag.make( GraphQLGenerator.class );

  /**
   * Worked example: a class with exposed fields guid and name builds "{ guid, name, ". The last
   * comma is then removed and " }" added, giving "{ guid, name  }". Build time and length are
   * logged only in debug builds.
   */
  public static String generate( Class fieldClass ) {
    long startTime = System.currentTimeMillis();
    StringBuilder stringBuilder;
    stringBuilder = generateGraphQL( fieldClass, 0 ,false);

    long endTime = System.currentTimeMillis();

    long duration = endTime - startTime;

    if ( BuildUtils.isDebug() ) {
      Log.d(TAG, "GraphQLString length = " + stringBuilder.length() + " duration = " + duration + "ms");
    }

    return String.valueOf( stringBuilder );
  }

  /**
   * Logs the message in 1000-character pieces. For 2500 characters that is [0,1000), [1000,2000)
   * and [2000,2500). For exactly 2000 characters, the last round logs an empty piece.
   */
  private static void splitLog(String TAG, String message) {
    int maxLogSize = 1000;

    for (int i = 0; i <= message.length() / maxLogSize; i++) {
      int start = i * maxLogSize;
      int end = (i + 1) * maxLogSize;
      end = end > message.length() ? message.length() : end;
      Log.d(TAG, message.substring(start, end));
    }
  }

  /** Used to prevent circular inheritance in graphql query generation.
   * A field with circular inheritance within graphql schema can make a request for data impossible */
  private final static int MAX_DEPTH = 1;

  /**
   * depth goes up only when a field's type, or its List element type, is the class itself. With
   * MAX_DEPTH 1, the first self-reference is emitted and expanded. Inside that expansion the same
   * field pushes depth to 2 and is skipped, so a self-referencing type opens one level deep. The
   * raised depth also reaches later fields in the loop.
   */
  private static StringBuilder generateGraphQL(  Class fieldClass, int depth, boolean isBlueprint ) {
    if ( BuildUtils.isDebug() ) {
      Log.d(TAG, "generateGraphQL " + fieldClass.getSimpleName() + " depth = " + depth);
    }

    StringBuilder stringBuilder = new StringBuilder();

    // Long, String and Integer are scalars, so they contribute no braces.
    if( fieldClass == Long.class || fieldClass == String.class || fieldClass == Integer.class ) {
      return stringBuilder;
    }

    stringBuilder.append( "{ " );
    for( Field field : fieldClass.getDeclaredFields() ) {
      Class type = field.getType();
      String fieldName = field.getName();
      Annotation[] annotations = field.getDeclaredAnnotations();
      boolean isRecursive = false;

      if( type.equals( fieldClass ) ) {
        Log.d( TAG, "simple recursion detected" );
        isRecursive = true;
      } else if( type.getSimpleName().startsWith( "List" ) ) {
        Class listType = getListType(  field.getGenericType() );
        if( listType.equals( fieldClass ) ) {
          Log.d( TAG, "list recursion detected" );
          isRecursive = true;
        }
      }

      if( isRecursive ) {
        depth++;
      }

      boolean skip = isRecursive && depth > MAX_DEPTH;
      if( exposed( annotations ) && !skip ) {
        stringBuilder.append( fieldName );
        // Exposed fields whose type names start with neither "Noon" nor "List" are emitted as bare
        // names with no sub-selection.
        if( type.getSimpleName().startsWith( "Noon" ) ) {
          StringBuilder graphQLString = generateGraphQL( type, depth ,false);
          stringBuilder.append( " " )
                       .append( graphQLString );
        } else if( type.getSimpleName().startsWith( "List" ) ) {
          Class listType = getListType( field.getGenericType() );
          StringBuilder graphQLString = generateGraphQL( listType, depth ,false);
          stringBuilder.append( " " )
                       .append( graphQLString );
        }
        stringBuilder.append( ", " );
      }
    }
    // Removes the comma of the trailing ", ". If no field was exposed, the builder holds only "{
    // ", so the "{" is removed instead and the result is "  }".
    stringBuilder.deleteCharAt( stringBuilder.length() - 2 );
    stringBuilder.append( " }" );
    return stringBuilder;
  }

  private static boolean exposed( Annotation[] annotations ) {
    for( Annotation annotation : annotations ) {
      if( annotation.annotationType() == Expose.class ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the last type argument cast to Class, or null when the type is not parameterized. A
   * wildcard or nested generic argument fails the cast with ClassCastException.
   */
  private static Class getListType( Type type ) {
    Class listType = null;
    if( type instanceof ParameterizedType ) {
      Type[] actualTypes = ( (ParameterizedType)type ).getActualTypeArguments();
      for( Type actualType : actualTypes ) {
        listType = (Class)actualType;
      }
    }

    return listType;
  }
}
