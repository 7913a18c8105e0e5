/*
 * Reads a Retrofit response body as JSON into T. It streams the body's characters through Gson's
 * JsonReader into the TypeAdapter chosen for the return type.
 */
package converter.gson;

import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        try {
            return adapter.read(jsonReader);

        } finally {
            // The body is closed whether reading succeeds or throws, which releases the underlying
            // connection resources.
            value.close();
        }
    }
}
