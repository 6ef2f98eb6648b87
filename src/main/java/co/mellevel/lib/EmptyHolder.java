package co.mellevel.lib;

class EmptyHolder {
}
