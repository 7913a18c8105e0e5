package converter.gson;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Retrofit converter factory backed by one Gson instance; every request and response converter it
 * returns shares that Gson's configuration.
 */
public final class GsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    // Constructeur privé
    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    /**
     * Créer une instance par défaut pour la conversion des objets en JSON en utilisant Gson
     */
    public static GsonConverterFactory create() {
        return create(new Gson());
    }

    /**
     * Créer une instance en utilisant la {@code gson} donnée pour la conversion JSON.
     *
     * @param gson Instance de Gson pour la conversion Json
     * @throws NullPointerException si {@code gson == null}
     */
    public static GsonConverterFactory create(Gson gson) {
        // Reject null here so a missing Gson fails when the factory is built rather than on the
        // first call.
        if (gson == null) throw new NullPointerException("gson == null");
        return new GsonConverterFactory(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                             Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // The adapter comes from the declared parameter type, so generic types keep their type
        // arguments.
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                               Annotation[] annotations, Retrofit retrofit) {
        // The same lookup, for the declared response body type.
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }
}
