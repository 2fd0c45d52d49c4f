/*
 * Provides static helpers for a command-line tool. It looks up flags and their values in the
 * argument array without regard to case, creates or checks files and reports failure as an
 * IOException, and prints objects to the console, listing a collection one element per line. The
 * methods keep no state between calls, and only the executor field is shared.
 */
package print;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Commons {

    /**
     * Matches whole arguments only, ignoring case, so "-A4" finds "-a4" but "-a4x" does not; an
     * empty array gives false.
     */
    public static boolean isArgPresent(@NotNull String keyName, String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (keyName.toLowerCase().equals(args[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Возвращает значение параметра по его имени (если параметра нет, то возвращается значение по умолчанию)
     *
     * @param keyName      - имя параметра
     * @param defaultValue - значение по умолчанию
     * @param args         - параметры командной строки
     * @return - значение параметра или значение по умолчанию
     */
    @Nullable
    public static String getArgValue(@NotNull String keyName, @Nullable String defaultValue, String[] args) {
        String value = null;
        // Stops one short of the end because a value must follow its key. A later match overwrites
        // an earlier one, and a next token starting with "-" counts as no value: for {"-p", "dat",
        // "-f", "a.pdf"} and key "-P" the result is "dat", while {"-p", "-f", "a.pdf"} gives the
        // default.
        for (int i = 0; i < args.length - 1; i++) {
            if (keyName.toLowerCase().equals(args[i].toLowerCase())) {
                value = args[i + 1].startsWith("-") ? null : args[i + 1];
            }
        }
        return value == null ? defaultValue : value;
    }

    @NotNull
    public static File createFile(@NotNull String filename) throws IOException {
        File resultFile = new File(filename);
        // createNewFile returns false when the path already exists, and that case becomes an
        // IOException.
        if (!resultFile.createNewFile()) {
            throw new IOException("Файл " + filename + " уже существует");
        }
        return resultFile;
    }

    @NotNull
    public static File getFile(@NotNull String filepath) throws FileNotFoundException {
        File file = new File(filepath);
        if (!file.exists()) {
            throw new FileNotFoundException("Не найден файл " + filepath);
        }
        return file;
    }

    /**
     * Вывод в консоль кастомной информации, как вспомагательный метод
     *
     * @param o - объект
     */
    public static void print(@NotNull Object o) {
        if (o instanceof Collection) {
            System.out.println("collection: ");
            Collection coll = (Collection) o;

            for (Object e : coll) {
                System.out.println(e);
            }
        } else {
            System.out.println(o);
        }
    }

    /**
     * With no core threads and a SynchronousQueue, each task goes straight to an idle thread or to
     * a new one, and idle threads end after one second.
     */
    @NotNull
    public static final ExecutorService pool = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE,
            1L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
}
