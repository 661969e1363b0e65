package amazon.platform.config.instance;

 /*
  *  The interface that instance factories must support to be returned
  *  to service clients.  Instance factories may support additional
  *  interfaces to support instance configuration.
  *
  */
public interface IInstanceFactory
{
    /* 
     *  Creates new initialized instance of the object.
     */
    Object createInstance();    

    /*
     *  Gives the class of the instances created by this factory.
     */
    Class getInstanceClass();

    /*
     *  Provides string representation of the instance factory.
     */
    String toString();
}
