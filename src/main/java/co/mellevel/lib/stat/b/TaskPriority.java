package co.mellevel.lib.stat.b;

public enum TaskPriority {
    IMMEDIATE,  // 最高
    HIGH,       // 高
    NORMAL,     // 普通
    LOW,        // 低
    priority
}
