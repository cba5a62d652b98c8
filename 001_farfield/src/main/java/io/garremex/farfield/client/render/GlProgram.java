package io.garremex.farfield.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL45C;

/** A linked vertex + fragment program built from the mod's {@code shaders/} resources. */
final class GlProgram {
    private final int id;

    /**
     * {@code defines} is inserted verbatim after the {@code #version} line, so it holds whole
     * lines such as {@code "#define DEPTH_ONLY\n"}; "" for none.
     *
     * @throws IllegalStateException carrying the info log when a shader fails to compile or link
     */
    GlProgram(String vertex, String fragment, String defines) {
        int vs = compile(GL45C.GL_VERTEX_SHADER, vertex, defines);
        int fs;
        try {
            fs = compile(GL45C.GL_FRAGMENT_SHADER, fragment, defines);
        } catch (RuntimeException e) {
            GL45C.glDeleteShader(vs);
            throw e;
        }
        int program = GL45C.glCreateProgram();
        GL45C.glAttachShader(program, vs);
        GL45C.glAttachShader(program, fs);
        GL45C.glLinkProgram(program);
        // The program keeps what it linked; the shader objects are no longer needed either way.
        GL45C.glDetachShader(program, vs);
        GL45C.glDetachShader(program, fs);
        GL45C.glDeleteShader(vs);
        GL45C.glDeleteShader(fs);
        if (GL45C.glGetProgrami(program, GL45C.GL_LINK_STATUS) == GL45C.GL_FALSE) {
            String log = GL45C.glGetProgramInfoLog(program);
            GL45C.glDeleteProgram(program);
            throw new IllegalStateException("Linking " + vertex + " + " + fragment + " [" + describe(defines)
                    + "] failed:\n" + log);
        }
        id = program;
    }

    private static int compile(int type, String name, String defines) {
        String source = withDefines(load(name), defines);
        int shader = GL45C.glCreateShader(type);
        GL45C.glShaderSource(shader, source);
        GL45C.glCompileShader(shader);
        if (GL45C.glGetShaderi(shader, GL45C.GL_COMPILE_STATUS) == GL45C.GL_FALSE) {
            String log = GL45C.glGetShaderInfoLog(shader);
            GL45C.glDeleteShader(shader);
            throw new IllegalStateException("Compiling " + name + " [" + describe(defines) + "] failed:\n" + log);
        }
        return shader;
    }

    /** Reads {@code shaders/<name>} from the class path. */
    static String load(String name) {
        String path = "/shaders/" + name;
        try (InputStream in = GlProgram.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Shader resource " + path + " not found");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Reading shader resource " + path + " failed", e);
        }
    }

    /** The source with {@code defines} placed right after its {@code #version} line. */
    static String withDefines(String source, String defines) {
        if (defines == null || defines.isEmpty()) return source;
        String lines = defines.endsWith("\n") ? defines : defines + "\n";
        int version = source.indexOf("#version");
        // Without a #version line the defines simply lead the source.
        if (version < 0) return lines + source;
        int end = source.indexOf('\n', version);
        if (end < 0) return source + "\n" + lines;
        // #line keeps the info log's line numbers those of the file.
        int next = (int) source.substring(0, end + 1).chars().filter(c -> c == '\n').count() + 1;
        return source.substring(0, end + 1) + lines + "#line " + next + "\n" + source.substring(end + 1);
    }

    private static String describe(String defines) {
        return defines == null ? "" : defines.replace("#define ", "").trim().replace('\n', ' ');
    }

    int id() {
        return id;
    }

    /** The uniform's location, -1 when the program does not use it (GL then ignores the setter). */
    int uniform(String name) {
        return GL45C.glGetUniformLocation(id, name);
    }
}
