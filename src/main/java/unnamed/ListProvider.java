package unnamed;

/**
 * The phone's address book module: its title and {List, names, addresses}.
 */
interface ListProvider {

    String getTitle();

    Object[] getItems();
}
