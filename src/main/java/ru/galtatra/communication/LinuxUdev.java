package ru.galtatra.communication;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Интерфейс JNA для библиотеки libudev (Linux udev).
 * Предоставляет доступ к нативным функциям обнаружения устройств.
 */
interface LinuxUdev extends Library {
    /**
     * The library is loaded when the interface is first initialized. JNA resolves the name "udev"
     * to the platform's libudev shared library, and if that fails an UnsatisfiedLinkError is
     * thrown.
     */
    LinuxUdev INSTANCE = Native.load("udev", LinuxUdev.class);

    // Основные структуры данных

    /**
     * Представляет контекст udev.
     */
    class udev extends PointerType {
        /**
         * An opaque handle to a native udev context. JNA builds handle objects from native return
         * values, which requires the public no-argument constructor. A native NULL may come back
         * either as null or as a handle with a null pointer, so callers check both.
         */
        public udev() {
            super();
        }

        /**
         * Wraps an existing native pointer without taking any additional reference.
         */
        public udev(Pointer p) {
            super(p);
        }
    }

    /**
     * Представляет устройство udev.
     */
    class udev_device extends PointerType {
        /**
         * Handles obtained from udev_device_new_from_syspath or udev_monitor_receive_device must
         * each be passed to udev_device_unref exactly once.
         */
        public udev_device() {
            super();
        }

        public udev_device(Pointer p) {
            super(p);
        }
    }

    /**
     * Представляет перечислитель udev для поиска устройств.
     */
    class udev_enumerate extends PointerType {
        /**
         * Must be released with udev_enumerate_unref. The list entries it returns remain valid
         * only until then.
         */
        public udev_enumerate() {
            super();
        }

        public udev_enumerate(Pointer p) {
            super(p);
        }
    }

    /**
     * Представляет монитор udev для отслеживания изменений в устройствах.
     */
    class udev_monitor extends PointerType {
        /**
         * Receives events only after udev_monitor_enable_receiving succeeds. It is released with
         * udev_monitor_unref before its context.
         */
        public udev_monitor() {
            super();
        }

        public udev_monitor(Pointer p) {
            super(p);
        }
    }

    /**
     * Представляет запись в списке udev.
     */
    class udev_list_entry extends PointerType {
        /**
         * Belongs to the enumerator it came from and has no unref function of its own. The list is
         * walked with udev_list_entry_get_next until it returns NULL.
         */
        public udev_list_entry() {
            super();
        }

        public udev_list_entry(Pointer p) {
            super(p);
        }
    }

    // Функции управления контекстом udev

    /**
     * Создает новый контекст udev.
     *
     * @return новый экземпляр udev
     */
    udev udev_new();

    /**
     * Освобождает ресурсы контекста udev.
     *
     * @param udev контекст udev для освобождения
     */
    void udev_unref(udev udev);

    // Функции работы с устройствами

    /**
     * Получает путь к устройству в файловой системе.
     *
     * @param device устройство udev
     * @return путь к устройству
     */
    String udev_device_get_devnode(udev_device device);

    /**
     * Получает тип действия с устройством (add, remove и т.д.).
     *
     * @param device устройство udev
     * @return тип действия
     */
    String udev_device_get_action(udev_device device);

    /**
     * Получает подсистему устройства.
     *
     * @param device устройство udev
     * @return имя подсистемы
     */
    String udev_device_get_subsystem(udev_device device);

    /**
     * Получает тип устройства.
     *
     * @param device устройство udev
     * @return тип устройства
     */
    String udev_device_get_devtype(udev_device device);

    /**
     * Создает новую структуру устройства на основе пути в файловой системе /sys.
     *
     * @param udev    контекст udev
     * @param syspath путь к устройству в /sys
     * @return новое устройство или null в случае ошибки
     */
    udev_device udev_device_new_from_syspath(udev udev, String syspath);

    /**
     * Освобождает ресурсы устройства udev.
     *
     * @param device устройство для освобождения
     */
    void udev_device_unref(udev_device device);

    /**
     * Получает родительское устройство.
     *
     * @param device дочернее устройство
     * @return родительское устройство udev или null
     */
    udev_device udev_device_get_parent(udev_device device);
    
    /**
     * Получает значение системного свойства устройства udev.
     *
     * @param device устройство udev
     * @param key    ключ свойства
     * @return значение свойства или null, если свойство отсутствует
     */
    String udev_device_get_property_value(udev_device device, String key);

    // Функции перечислителя udev

    /**
     * Создает новый перечислитель udev для поиска устройств.
     *
     * @param udev контекст udev
     * @return новый перечислитель
     */
    udev_enumerate udev_enumerate_new(udev udev);

    /**
     * Освобождает ресурсы перечислителя udev.
     *
     * @param enumerate перечислитель для освобождения
     */
    void udev_enumerate_unref(udev_enumerate enumerate);

    /**
     * Добавляет фильтр для поиска устройств по значению системного свойства.
     *
     * @param enumerate перечислитель udev
     * @param property  имя свойства
     * @param value     значение свойства
     */
    int udev_enumerate_add_match_property(udev_enumerate enumerate, String property, String value);

    /**
     * Добавляет фильтр для поиска устройств определенной подсистемы.
     *
     * @param enumerate перечислитель udev
     * @param subsystem имя подсистемы
     */
    int udev_enumerate_add_match_subsystem(udev_enumerate enumerate, String subsystem);

    /**
     * Выполняет сканирование устройств с учетом установленных фильтров.
     *
     * @param enumerate перечислитель udev
     */
    int udev_enumerate_scan_devices(udev_enumerate enumerate);

    /**
     * Получает список устройств, найденных перечислителем.
     *
     * @param enumerate перечислитель udev
     * @return первая запись в списке устройств
     */
    udev_list_entry udev_enumerate_get_list_entry(udev_enumerate enumerate);

    // Функции списка устройств udev

    /**
     * Получает следующий элемент в списке устройств.
     *
     * @param list_entry текущий элемент списка
     * @return следующий элемент списка или null
     */
    udev_list_entry udev_list_entry_get_next(udev_list_entry list_entry);

    /**
     * Получает имя пути для элемента списка.
     *
     * @param list_entry элемент списка
     * @return путь в sysfs
     */
    String udev_list_entry_get_name(udev_list_entry list_entry);

    /**
     * Получает значение для элемента списка.
     *
     * @param list_entry элемент списка
     * @return значение элемента
     */
    String udev_list_entry_get_value(udev_list_entry list_entry);

    // Функции монитора udev

    /**
     * Создает новый монитор udev для прослушивания событий через netlink.
     *
     * @param udev   контекст udev
     * @param source источник событий ("udev")
     * @return новый монитор udev
     */
    udev_monitor udev_monitor_new_from_netlink(udev udev, String source);

    /**
     * Освобождает ресурсы монитора udev.
     *
     * @param monitor монитор для освобождения
     */
    void udev_monitor_unref(udev_monitor monitor);

    /**
     * Добавляет фильтр для прослушивания устройств определенной подсистемы и типа.
     *
     * @param monitor   монитор udev
     * @param subsystem имя подсистемы или null для всех
     * @param devtype   тип устройства или null для всех
     * @return 0 в случае успеха или отрицательное значение в случае ошибки
     */
    int udev_monitor_filter_add_match_subsystem_devtype(udev_monitor monitor, String subsystem, String devtype);

    /**
     * Включает прием событий от монитора.
     *
     * @param monitor монитор udev
     * @return 0 в случае успеха или отрицательное значение в случае ошибки
     */
    int udev_monitor_enable_receiving(udev_monitor monitor);

    /**
     * Получает файловый дескриптор монитора для использования с select/poll.
     *
     * @param monitor монитор udev
     * @return файловый дескриптор монитора
     */
    int udev_monitor_get_fd(udev_monitor monitor);

    /**
     * Получает устройство udev, вызвавшее событие.
     *
     * @param monitor монитор udev
     * @return устройство udev или null, если событие отсутствует
     */
    udev_device udev_monitor_receive_device(udev_monitor monitor);
}
