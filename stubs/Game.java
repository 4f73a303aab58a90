/*
 * Замена самой игры (Minecraft с NeoForge): печатает аргументы JVM, свои аргументы и classpath
 * и выходит с кодом из переменной окружения STANDIN_EXIT_CODE (0, если её нет).
 */
package stubs;

import java.lang.management.ManagementFactory;

public final class Game {

    private Game() {}

    public static void main(String[] args) {
        System.out.println("jvm: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("args: " + String.join(" ", args));
        System.out.println("classpath: " + System.getProperty("java.class.path"));
        String code = System.getenv("STANDIN_EXIT_CODE");
        System.exit(code == null ? 0 : Integer.parseInt(code));
    }
}
